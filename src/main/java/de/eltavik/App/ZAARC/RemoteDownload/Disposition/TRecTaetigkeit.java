/*
 * Holds one activity's type, start, end and duration; nothing here derives one value from another.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

//------------------------------------------------------------------------------

public class TRecTaetigkeit {
    public int Typ;
    public long Beginn;
    public long Ende;
    public long Dauer;
}
