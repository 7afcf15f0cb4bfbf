/*
 * A plain record of flags and time values for one reference period, with no behaviour; all fields
 * start false or 0 until a caller fills them.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

//------------------------------------------------------------------------------

public class TRecBezugszeitraum {
    public boolean RZSplittingZulaessig;
    public boolean TRZBezugUeberschritten;
    public boolean Team;

    public boolean Aktiv;
    public long Beginn;
    public long Ende;
    public long Dauer;
    public long DauerOhneTeam;
    public long AZ;
    public long RZ;
    public long MaxRZ;
    public long LtzRZ;
    public long DauerAktRZ;
    public long LZ;
    public long BZ;
}
