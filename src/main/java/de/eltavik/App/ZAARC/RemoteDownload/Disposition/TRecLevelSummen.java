/*
 * Holds start, end and duration values plus one TRecLevelSumme per activity group.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

//------------------------------------------------------------------------------

public class TRecLevelSummen {
    public boolean Geladen;
    public long Beginn;
    public long Ende;
    public long Dauer;
    public long SchichtBeginn;
    public long SchichtEnde;
    public long SchichtDauer;

    public TRecLevelSumme Ruhe;
    public TRecLevelSumme Bereit;
    public TRecLevelSumme Arbeit;
    public TRecLevelSumme Fahrt;
    public TRecLevelSumme Unbekannt;

    public TRecLevelSumme Sonstige;

    /**
     * Allocates all six groups as separate instances, so callers can add to any group without null
     * checks, and updating one never changes another.
     */
    public TRecLevelSummen() {
        Ruhe = new TRecLevelSumme();
        Bereit = new TRecLevelSumme();
        Arbeit = new TRecLevelSumme();
        Fahrt = new TRecLevelSumme();
        Unbekannt = new TRecLevelSumme();
        Sonstige = new TRecLevelSumme();
    }
}
