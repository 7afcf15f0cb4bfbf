/*
 * Pairs a summed duration with a count; both start at 0.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

public class TRecLevelSumme {
    public long Dauer;
    public int Anzahl;
}
