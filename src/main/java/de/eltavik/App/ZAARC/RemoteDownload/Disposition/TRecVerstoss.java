/*
 * A plain record with an identifier code, Soll and Ist values, a time span, a timestamp and a
 * remark.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

//------------------------------------------------------------------------------

public class  TRecVerstoss
{
	public int 	Kennung;
	public long 	Soll;
	public long 	Ist;
	public long 	Beginn;
	public long 	Ende;
	public long 	Zeitstempel;
	public String	Bemerkung;
 }
