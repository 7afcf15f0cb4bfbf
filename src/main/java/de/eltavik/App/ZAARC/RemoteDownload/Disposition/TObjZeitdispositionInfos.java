/*
 * Collects a driver's timed activity events together with limit values, warning tolerances and
 * driver details, and lets callers walk the events with one shared cursor. The constructor
 * allocates every record before it calls Init. Init resets the return code, empties the list and
 * fills the limit and tolerance records with defaults; it writes into those records, so it must
 * run after they exist. AddEvent appends events in call order, keeps the latest end per origin,
 * and clears the only-signed flag on the first unsigned event. RewindList and ForwardList place
 * fEventIndex, ReadList and ReadBackwardList read and step it, and GetTimeStampLastEvent moves it
 * too.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

import java.util.ArrayList;
import java.util.List;

//------------------------------------------------------------------------------

public class TObjZeitdispositionInfos {
    // Datenfelder ============================================================

    public List<TTBEvent> fEventListe;
    /**
     * Cursor shared by the read methods and GetTimeStampLastEvent. It is -1 after construction, so
     * ReadList returns null until RewindList sets it to 0; Init does not reset it.
     */
    public int fEventIndex;
    /**
     * When true, AddEvent stores standby events with the Pause level; the constructor sets it
     * false and Init leaves it untouched.
     */
    private boolean fBereitschaftszeitIstPause;
    public TRecUAWerte fUAWerte;
    private TRecFahrerInfo fFahrerInfo;
    public TRecWarningToleranzen fWarningToleranzen;
    /**
     * Stays true until AddEvent gets an event whose origin is not TzdspHerkunft_Signiert; only
     * Init sets it back to true.
     */
    private boolean fNurSignierteDaten;
    private boolean fTeamPruefung;
    private int fRC;
    // Ende der zuletzt hinzugefuegten Daten je Herkunft
    private long[] fDatenBis;

    // Methoden ===============================================================

    private void SetUAWerte(TRecUAWerte value) {
        // Copies references, so fUAWerte then shares value's Soll and Wert objects instead of
        // holding copies; Geladen becomes true whatever value.Geladen was.
        fUAWerte.Soll = value.Soll;
        fUAWerte.Wert = value.Wert;
        fUAWerte.Geladen = true;
        fUAWerte.UANr = value.UANr;
    }

    //------------------------------------------------------------------------------

    private void Init() {
        // Resets only the return code, the list, the two flags and the sub-records; fEventIndex
        // and fDatenBis keep their values, and the bounds checks make reads on the emptied list
        // return null.
        fRC = TzdspReturncode_Unknown;
        fEventListe.clear();

        fNurSignierteDaten = true;
        fTeamPruefung = false;

        InitFahrerInfo();
        InitUAWerte();
        InitWarningToleranzen();
    }


    //------------------------------------------------------------------------------

    private void InitUAWerte() {
        // Replaces Soll and Wert with new objects on each call and fills both with the same
        // defaults; MindRZfuerTLZUB is not assigned, so it stays 0.
        fUAWerte.Soll = new TRecUAPositionswerte();
        fUAWerte.Soll.TLZNormal = TObjZeitdisposition.TimeHelper.EncodeTime(9, 0);
        fUAWerte.Soll.TLZVerlaengert = TObjZeitdisposition.TimeHelper.EncodeTime(10, 0);
        fUAWerte.Soll.TLZAnzVerl = 2;
        fUAWerte.Soll.TAZNormal = TObjZeitdisposition.TimeHelper.EncodeTime(8, 0);
        fUAWerte.Soll.TAZVerlaengert = TObjZeitdisposition.TimeHelper.EncodeTime(10, 0);
        fUAWerte.Soll.Lenkabschnitt = TObjZeitdisposition.TimeHelper.EncodeTime(4, 30);
        fUAWerte.Soll.MinEinzelpause = TObjZeitdisposition.TimeHelper.EncodeTime(0, 15);
        fUAWerte.Soll.MinGesamtpause = TObjZeitdisposition.TimeHelper.EncodeTime(0, 45);
        fUAWerte.Soll.MinLetztePause = TObjZeitdisposition.TimeHelper.EncodeTime(0, 30);
        fUAWerte.Soll.TRZNormal = TObjZeitdisposition.TimeHelper.EncodeTime(11, 0);
        fUAWerte.Soll.TRZVerkuerzt = TObjZeitdisposition.TimeHelper.EncodeTime(9, 0);
        fUAWerte.Soll.TRZAnzVerkuerzt = 3;
        fUAWerte.Soll.ETRZGesamt = TObjZeitdisposition.TimeHelper.EncodeTime(12, 0);
        fUAWerte.Soll.ETRZErsterAbschnitt = TObjZeitdisposition.TimeHelper.EncodeTime(3, 0);
        fUAWerte.Soll.ETRZLetzterAbschnitt = TObjZeitdisposition.TimeHelper.EncodeTime(9, 0);
        fUAWerte.Soll.TRZMehrfahrer = TObjZeitdisposition.TimeHelper.EncodeTime(9, 0);
        fUAWerte.Soll.TRZBezug = TObjZeitdisposition.TimeHelper.EncodeTime(24, 0);
        fUAWerte.Soll.TRZBezugMF = TObjZeitdisposition.TimeHelper.EncodeTime(30, 0);
        fUAWerte.Soll.WRZNormal = TObjZeitdisposition.TimeHelper.EncodeTime(45, 0);
        fUAWerte.Soll.WRZVerkuerzt = TObjZeitdisposition.TimeHelper.EncodeTime(24, 0);
        fUAWerte.Soll.WRZBezug = TObjZeitdisposition.TimeHelper.EncodeTime(144, 0);
        fUAWerte.Soll.LZWoche = TObjZeitdisposition.TimeHelper.EncodeTime(56, 0);
        fUAWerte.Soll.LZDoppelwoche = TObjZeitdisposition.TimeHelper.EncodeTime(90, 0);
        fUAWerte.Soll.WAZNormal = TObjZeitdisposition.TimeHelper.EncodeTime(48, 0);
        fUAWerte.Soll.WAZVerlaengert = TObjZeitdisposition.TimeHelper.EncodeTime(60, 0);
        fUAWerte.Soll.GrenzwertTeam = TObjZeitdisposition.TimeHelper.EncodeTime(1, 0);

        // Wert is a separate object, so later changes to it do not show in Soll.
        fUAWerte.Wert = new TRecUAPositionswerte();
        fUAWerte.Wert.TLZNormal = TObjZeitdisposition.TimeHelper.EncodeTime(9, 0);
        fUAWerte.Wert.TLZVerlaengert = TObjZeitdisposition.TimeHelper.EncodeTime(10, 0);
        fUAWerte.Wert.TLZAnzVerl = 2;
        fUAWerte.Wert.TAZNormal = TObjZeitdisposition.TimeHelper.EncodeTime(8, 0);
        fUAWerte.Wert.TAZVerlaengert = TObjZeitdisposition.TimeHelper.EncodeTime(10, 0);
        fUAWerte.Wert.Lenkabschnitt = TObjZeitdisposition.TimeHelper.EncodeTime(4, 30);
        fUAWerte.Wert.MinEinzelpause = TObjZeitdisposition.TimeHelper.EncodeTime(0, 15);
        fUAWerte.Wert.MinGesamtpause = TObjZeitdisposition.TimeHelper.EncodeTime(0, 45);
        fUAWerte.Wert.MinLetztePause = TObjZeitdisposition.TimeHelper.EncodeTime(0, 30);
        fUAWerte.Wert.TRZNormal = TObjZeitdisposition.TimeHelper.EncodeTime(11, 0);
        fUAWerte.Wert.TRZVerkuerzt = TObjZeitdisposition.TimeHelper.EncodeTime(9, 0);
        fUAWerte.Wert.TRZAnzVerkuerzt = 3;
        fUAWerte.Wert.ETRZGesamt = TObjZeitdisposition.TimeHelper.EncodeTime(12, 0);
        fUAWerte.Wert.ETRZErsterAbschnitt = TObjZeitdisposition.TimeHelper.EncodeTime(3, 0);
        fUAWerte.Wert.ETRZLetzterAbschnitt = TObjZeitdisposition.TimeHelper.EncodeTime(9, 0);
        fUAWerte.Wert.TRZMehrfahrer = TObjZeitdisposition.TimeHelper.EncodeTime(9, 0);
        fUAWerte.Wert.TRZBezug = TObjZeitdisposition.TimeHelper.EncodeTime(24, 0);
        fUAWerte.Wert.TRZBezugMF = TObjZeitdisposition.TimeHelper.EncodeTime(30, 0);
        fUAWerte.Wert.WRZNormal = TObjZeitdisposition.TimeHelper.EncodeTime(45, 0);
        fUAWerte.Wert.WRZVerkuerzt = TObjZeitdisposition.TimeHelper.EncodeTime(24, 0);
        fUAWerte.Wert.WRZBezug = TObjZeitdisposition.TimeHelper.EncodeTime(144, 0);
        fUAWerte.Wert.LZWoche = TObjZeitdisposition.TimeHelper.EncodeTime(56, 0);
        fUAWerte.Wert.LZDoppelwoche = TObjZeitdisposition.TimeHelper.EncodeTime(90, 0);
        fUAWerte.Wert.WAZNormal = TObjZeitdisposition.TimeHelper.EncodeTime(48, 0);
        fUAWerte.Wert.WAZVerlaengert = TObjZeitdisposition.TimeHelper.EncodeTime(60, 0);
        fUAWerte.Wert.GrenzwertTeam = TObjZeitdisposition.TimeHelper.EncodeTime(1, 0);

        // Overrides the false the constructor set before calling Init; UANr keeps the
        // constructor's value.
        fUAWerte.Geladen = true;
    }

    //------------------------------------------------------------------------------

    private void InitWarningToleranzen() {
        // Uses the same EncodeTime encoding as the limits in fUAWerte, and all five fields are
        // rewritten on every Init.
        fWarningToleranzen.LZB = TObjZeitdisposition.TimeHelper.EncodeTime(0, 15);
        fWarningToleranzen.TLZ = TObjZeitdisposition.TimeHelper.EncodeTime(1, 0);
        fWarningToleranzen.TRZ = TObjZeitdisposition.TimeHelper.EncodeTime(1, 0);
        fWarningToleranzen.WRZ = TObjZeitdisposition.TimeHelper.EncodeTime(4, 0);
        fWarningToleranzen.WLZ = TObjZeitdisposition.TimeHelper.EncodeTime(4, 0);
    }

    //------------------------------------------------------------------------------

    private void InitFahrerInfo() {
        // With empty names, GetFahrername returns just the separating space.
        fFahrerInfo.KartenNr = "";
        fFahrerInfo.Nachname = "";
        fFahrerInfo.Vorname = "";
    }

    //-----------------------------------------------------------------------------------------

    public TObjZeitdispositionInfos() {
        // Every record is allocated before Init, because Init and its helpers write into these
        // fields and would throw NullPointerException on null.
        fEventListe = new ArrayList<TTBEvent>();
        fEventIndex = -1;
        fBereitschaftszeitIstPause = false;
        fUAWerte = new TRecUAWerte();
        fUAWerte.Geladen = false;
        fUAWerte.UANr = "";
        fFahrerInfo = new TRecFahrerInfo();
        fWarningToleranzen = new TRecWarningToleranzen();

        // There are four slots, one for each TzdspHerkunft value from 0 to 3. AddEvent indexes
        // this array with the origin directly, so any other origin throws
        // ArrayIndexOutOfBoundsException.
        fDatenBis = new long[4];
        for (int i = 0; i < fDatenBis.length; i++)
            fDatenBis[i] = 0;

        Init();
    }

    // Methoden ===============================================================

    public TTBEvent ReadList() {
        // Returns the event at the cursor and then steps forward. Once the cursor equals the list
        // size, later calls return null and do not move it.
        TTBEvent result = null;
        if ((fEventIndex >= 0) && (fEventIndex < fEventListe.size())) {
            result = fEventListe.get(fEventIndex);
            fEventIndex++;
        }
        return result;
    }

    //----------------------------------------------------------------------------

    public TTBEvent ReadBackwardList() {
        // Steps backward. With three events after ForwardList, it returns indices 2, 1 and 0,
        // which leaves the cursor at -1, and the next call returns null.
        TTBEvent result = null;
        if ((fEventIndex >= 0) && (fEventIndex < fEventListe.size())) {
            result = fEventListe.get(fEventIndex);
            fEventIndex--;
        }
        return result;
    }

    //----------------------------------------------------------------------------

    public void RewindList() {
        // On an empty list, index 0 fails the size check, so the reads still return null.
        fEventIndex = 0;
    }

    //----------------------------------------------------------------------------

    public void ForwardList() {
        // On an empty list this sets -1, so ReadBackwardList returns null at once.
        fEventIndex = fEventListe.size() - 1;
    }

    //----------------------------------------------------------------------------

    public boolean AddEvent(long aBegin, long aEnd, int aLevel, boolean aTeam) {
        // This overload always passes TzdspHerkunft_Unsigniert, so every event added through it
        // clears fNurSignierteDaten.
        return AddEvent(aBegin, aEnd,
                aLevel,
                aTeam,
                TzdspHerkunft_Unsigniert);
    }

    //----------------------------------------------------------------------------

    public boolean AddEvent(long aBeginn, long aEnde, int aLevel, boolean aTeam, int aHerkunft) {
        boolean result = false;

        // Zero-length and reversed intervals store nothing, leave fDatenBis unchanged and return
        // false; for example, begin 100 with end 100 gives false.
        if (aEnde > aBeginn) {
            result = true;

            // The flag is only cleared here, never set, so one event of any other origin,
            // including Unknown or Interpolated, makes it false.
            if (fNurSignierteDaten) {
                if (aHerkunft != TzdspHerkunft_Signiert)
                    fNurSignierteDaten = false;
            }

            // The level is remapped before storing, so an event added here while the flag is set
            // is kept as Pause.
            if (fBereitschaftszeitIstPause && (aLevel == TTBEvent.cEventBereit))
                aLevel = TTBEvent.cEventPause;

            // Events are appended in call order with no sorting or overlap check, and the cursor
            // methods see that order.
            fEventListe.add(new TTBEvent(aBeginn, aEnde, aLevel, aTeam));

            // Keeps the maximum end, so an earlier event does not lower it: ends 500 and then 300
            // for origin 2 leave fDatenBis[2] at 500.
            if (aEnde > fDatenBis[aHerkunft])
                fDatenBis[aHerkunft] = aEnde;
        }
        return result;
    }

    //----------------------------------------------------------------------------

    public String GetFahrername() {
        return fFahrerInfo.Vorname + " " + fFahrerInfo.Nachname;
    }

    //----------------------------------------------------------------------------

    public long GetMaxTeamUnterbrechung() {
        // The constant is the second EncodeTime argument and the first is 0.
        return TObjZeitdisposition.TimeHelper.EncodeTime(0, cMaxTeamUnterbrechungInMinuten);
    }

    //----------------------------------------------------------------------------

    public long GetTimeStampLastEvent() {
        // Stays 0 when the list is empty or no event has one of the five known levels.
        long result = 0;
        if (fEventListe.size() > 0) {
            // Moves the shared cursor, which ends up one before the event found or at -1, so a
            // caller must call RewindList before reading forward again.
            ForwardList();
            for (; ; ) {
                TTBEvent wEvent = ReadBackwardList();
                if (wEvent == null)
                    break;
                else {
                    // The five known levels fall through to the result, and any other level
                    // continues the scan backward. For example, [Fahrt 100-200, level 9 200-300]
                    // returns 200.
                    switch (wEvent.Level) {
                        case TTBEvent.cEventPause:
                            break;
                        case TTBEvent.cEventBereit:
                            break;
                        case TTBEvent.cEventArbeit:
                            break;
                        case TTBEvent.cEventFahrt:
                            break;
                        case TTBEvent.cEventUnbZeit:
                            break;
                        default:
                            continue;
                    }

                    // Takes Bis of the last known-level event in list order, which is the latest
                    // end only when events were added in time order.
                    result = wEvent.Bis;
                    break;
                }
            }
        }
        return result;
    }

    public static final int TzdspReturncode_Unknown = 0;
    public static final int TzdspReturncode_NoDispoInfos = 1;
    public static final int TzdspReturncode_NoUArt = 2;
    public static final int TzdspReturncode_NoEvents = 3;
    public static final int TzdspReturncode_CheckOK = 4;
    public static final int TzdspReturncode_CheckWarning = 5;
    public static final int TzdspReturncode_CheckError = 6;
    public static final int cMaxTeamUnterbrechungInMinuten = 5;

    /**
     * These origin codes index fDatenBis directly, so they must stay within that array's four
     * slots.
     */
    public final static int TzdspHerkunft_Unknown = 0;
    public final static int TzdspHerkunft_Signiert = 1;
    public final static int TzdspHerkunft_Unsigniert = 2;
    public final static int TzdspHerkunft_Interpolated = 3;
}
