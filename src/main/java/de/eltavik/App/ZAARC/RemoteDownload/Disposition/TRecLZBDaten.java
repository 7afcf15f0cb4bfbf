/*
 * A public-field record with no behaviour. Its booleans start false and its long values 0 until
 * the code that fills it assigns them.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

//------------------------------------------------------------------------------

public class TRecLZBDaten {
    public boolean Aktiv;
    public long Beginn;
    public long Ende;
    public long Dauer;
    public long RestLZ;
    public long RestLZBereinigt;
    public long LZDauer;

    public boolean RestLZZulang;
    public boolean RestLZBereinigtZulang;
    public boolean UBSplittingZulaessig;

    public long MinDauerUB;
    public long DauerAktuelleUB;
    public long MaxUB;
    public long DiffAktuellSoll;
}
