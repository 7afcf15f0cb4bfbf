/*
 * Pairs a Soll and a Wert set of limits with a loaded flag and an identifier; Soll and Wert are
 * null until assigned.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

public class  TRecUAWerte
//------------------------------------------------------------------------------
{
	public boolean Geladen;
	public String UANr;
	public TRecUAPositionswerte Soll;
	public TRecUAPositionswerte Wert;

//------------------------------------------------------------------------------
};
