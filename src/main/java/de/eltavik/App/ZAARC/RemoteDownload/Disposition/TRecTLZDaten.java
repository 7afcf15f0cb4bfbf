/*
 * A public-field record with no behaviour; its values start at 0 and false until assigned.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

public class TRecTLZDaten {
    public boolean Aktiv;
    public long Beginn;
    public long LZZulaessig;
    public long RestLZ;
    public long Dauer;
    public long RestLZBereinigt;
    public boolean LZZulang;
    public boolean LZBereinigtZulang;
}
