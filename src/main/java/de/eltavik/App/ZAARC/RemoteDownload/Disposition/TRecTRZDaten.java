/*
 * A public-field record with no logic of its own. Every boolean starts false and every long starts
 * 0, so flags such as LtzRZVorhanden and RZUeberfaellig read false until the filling code sets
 * them.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

//------------------------------------------------------------------------------

public class TRecTRZDaten {
    public boolean Team;

    public boolean LtzRZVorhanden;
    public long BZ_AZ_LZ;
    public long NaechsteRZDauer;
    public long NaechsteRZBis;

    public long LtzRZBeginn;
    public long LtzRZEnde;
    public long LtzRZDauer;
    public long DauerSeitLtzRZ;
    public long DauerAktuelleRZ;

    public long DiffAktuellSoll;
    public long AZ;
    public long RZ;
    public long LZ;
    public long BZ;
    public long AZ_LZ;
    public long RestBisNextRZ;
    public long RestBisNextRZBereinigt;
    public long RZBlockFuerSplitting;
    public boolean RZUeberfaellig;
    public boolean RZSplittingZulaessig;
}
