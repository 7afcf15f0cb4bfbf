/*
 * Limit values, mostly encoded durations plus two counters, that InitUAWerte fills with defaults
 * for both the Soll and the Wert copy. No field is derived from another here. MindRZfuerTLZUB is
 * the only field InitUAWerte leaves unassigned, so it stays 0.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

//------------------------------------------------------------------------------

public class TRecUAPositionswerte {
    public long TLZNormal;
    public long TLZVerlaengert;
    public int TLZAnzVerl;
    public long TAZNormal;
    public long TAZVerlaengert;
    public long Lenkabschnitt;
    public long MinEinzelpause;
    public long MinGesamtpause;
    public long MinLetztePause;
    public long TRZNormal;

    public long TRZVerkuerzt;
    public int TRZAnzVerkuerzt;
    public long ETRZGesamt;
    public long ETRZErsterAbschnitt;
    public long ETRZLetzterAbschnitt;
    public long TRZMehrfahrer;
    public long TRZBezug;
    public long TRZBezugMF;
    public long MindRZfuerTLZUB;

    public long WRZNormal;
    public long WRZVerkuerzt;
    public long WRZBezug;
    public long LZWoche;
    public long LZDoppelwoche;
    public long WAZNormal;
    public long WAZVerlaengert;
    public long GrenzwertTeam;
}
