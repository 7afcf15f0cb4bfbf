/*
 * A public-field record for one shift's start, end and time sums; it has no behaviour, and all
 * values start at 0 or false.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

//------------------------------------------------------------------------------

public class TRecSchicht {
    public boolean Aktiv;
    public boolean TLZAktiv;
    public long Beginn;
    public long TLZBeginn;
    public long Ende;
    public long RZ;
    public long AZ;
    public long BZ;
    public long TLZ;
    public long LZ;
    public long Dauer;
}
