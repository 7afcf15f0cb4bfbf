/*
 * One period record with start, end and duration; TObjWRZ wraps it and sorts by Beginn.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

//------------------------------------------------------------------------------

public class TRecWRZ
{
	public boolean Aktiv;
	public long Beginn;
	public long Ende;
	public long Dauer;
	public long Verkuerzung;
	public long AusgleichBis;
};
