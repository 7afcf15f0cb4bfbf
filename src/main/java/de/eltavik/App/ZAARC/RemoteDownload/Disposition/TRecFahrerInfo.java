/*
 * Holds a card number and names; they are null until InitFahrerInfo assigns them.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

//------------------------------------------------------------------------------

public class TRecFahrerInfo {
    public String KartenNr;

    public String Nachname;
    public String Vorname;
}
