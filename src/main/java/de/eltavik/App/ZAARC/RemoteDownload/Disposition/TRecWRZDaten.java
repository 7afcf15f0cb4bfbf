/*
 * A public-field record with no behaviour for the times and counters of the last rest period. Its
 * int counters start at 0 like the long fields, so a fresh instance reports no counted changes.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

//------------------------------------------------------------------------------

public class  TRecWRZDaten
{
	public boolean Aktiv; 
	public long LtzRZBeginn;
	public long LtzRZEnde;
	public long LtzRZDauer;
	public boolean LtzRZVerkuerzt;
	public long LtzRZAusgleich;
	public long LtzRZAusgleichBis;
	public long NaechsteRZBis;
	public long NaechsteRZDauer;
	public long DauerSeitLtzRZ;
	public long DauerAktuelleRZ;
	public long DiffAktuellSoll;
	public boolean RZUeberfaellig;
	public int AnzahlTLZVerlaengerungen;
	public int RestTLZVerlaengerungen;
	public int AnzahlTRZVerkuerzungen;
	public int RestTRZVerkuerzungen;
	public long RestBisNextRZ;
};
