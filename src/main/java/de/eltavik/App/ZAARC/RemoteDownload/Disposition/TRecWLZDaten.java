/*
 * A public-field record with no behaviour; the two Zulang flags start false and the durations
 * start at 0.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

//------------------------------------------------------------------------------

public class TRecWLZDaten
{
	public boolean Aktiv;
	public long 	LZAktWoche;
	public long 	LZDoppelwoche;
	public long 	RestLZ;
	public boolean WLZZulang;
	public boolean DWLZZulang;
};
