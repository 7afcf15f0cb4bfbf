/*
 * Checks a time-ordered list of activity events (rest, standby, other work, driving) against the
 * limits in fDispoInfos.fUAWerte.Soll and produces remaining times for driving blocks, daily and
 * weekly driving, and daily and weekly rest, plus a status code. Check fills gaps and merges
 * neighbouring events, then ErmittleDispozeiten runs a fixed sequence: a backward scan for the
 * latest weekly rest and break, forward passes for the driving block and for shifts, weekly-rest
 * compensation matching, clamping of the adjusted remainders, and a final grading. All passes
 * write into the one shared fDispoZeiten record and move the shared read cursor
 * fDispoInfos.fEventIndex, so each pass sets that cursor before it reads. Callers get the results
 * from getDispoZeiten and the code returned by Check.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class TObjZeitdisposition {
	public static final boolean D = true;
	public static final String TAG = "TObjZeitdisposition";

	/**
	 * Violation codes; AddVerstoss stores them in the Kennung of each entry it creates.
	 */
	public static final int cVS_LZUzuSpaet = 1000;
	public static final int cVS_TLZZuGross = 1100;
	public static final int cVS_TRZBlock = 1200;
	public static final int cVS_WRZUeberfaellig = 2000;

	/**
	 * Number of days after a reduced weekly rest within which it must be made up; cDay turns it
	 * into seconds.
	 */
	public static final int cWRZAusgleichFrist = 21;
	public static final int cEventMindestDauer = 1; // mindestens 1 min Event in Disposition

	public static final int cMindestMinuten_ResetTeam = 0;

	/**
	 * Durations and timestamps in this class are Unix seconds, so one day is 86400.
	 */
	public static final long cDay = 60 * 60 * 24; // ein Tag in UnixTime => 86400

	// Returncodes der Zeitdisposition
	public final static int TzdspReturncode_Unknown		= 0;
	public final static int TzdspReturncode_NoDispoInfos = 1;
	public final static int TzdspReturncode_NoUArt		= 2;
	public final static int TzdspReturncode_NoEvents		= 3;
	/**
	 * CheckError relies on CheckOK < CheckWarning < CheckError, so a result can only rise in
	 * severity across the checks.
	 */
	public final static int TzdspReturncode_CheckOK		= 4;
	public final static int TzdspReturncode_CheckWarning	= 5;
	public final static int TzdspReturncode_CheckError	= 6;
	
	/**
	 * Output record that every pass fills; InitWerte replaces it with a freshly initialised
	 * instance at the start of each run.
	 */
	private TRecDispozeiten fDispoZeiten;
	/**
	 * Shift and reference period in progress during BerechneSchichten; both are restarted whenever
	 * CheckTRZ accepts a pause as ending the daily rest.
	 */
	private TRecSchicht fAktSchicht;
	private TRecBezugszeitraum fAktBezugszeitraum;
	/**
	 * Weekly rests found by GetLtzWRZ, and compensation entries added by CheckTRZ;
	 * CheckWRZAusgleich matches the two lists.
	 */
	private TWRZListe fWRZListe = new TWRZListe();
	private TWRZAusgleichListe fWRZAusgleichListe = new TWRZAusgleichListe();
	private TVerstossListe fVerstossListe = new TVerstossListe();
	private TObjZeitdispositionInfos fDispoInfos;
	/**
	 * Last status code; Check resets it to Unknown and ErmittleDispozeiten overwrites it with the
	 * CheckDispozeiten grade.
	 */
	private int fRC;
	/**
	 * Event index of the newest break longer than MinGesamtpause, or -1 for none; GetLtzWRZ sets
	 * it and BerechneLZBDaten starts reading there. InitLZB resets it, so each run must call
	 * GetLtzWRZ after initialising.
	 */
	private int fLtzUB;
	/**
	 * Event index from which BerechneSchichten starts, taken from GetLtzWRZ; -1 makes that pass
	 * start at index 0.
	 */
	private int fLtzWRZEvent;
	/**
	 * Reference "now" in Unix seconds against which remaining and elapsed times are measured.
	 */
	private long fEndeZeitpunkt;

	public TObjZeitdisposition(TObjZeitdispositionInfos aDispoInfos) {
		super();

		fDispoInfos = aDispoInfos;
		fRC = TzdspReturncode_Unknown;
		fLtzUB = -1;
		fLtzWRZEvent = -1;
		// InitWerte reads fDispoInfos.fUAWerte, so fDispoInfos must be assigned before it runs.
		fEndeZeitpunkt = TimeHelper.getCurrentUnixTimeUtc();

		InitWerte();
	}

	private void ClearWRZListe() {
		if (fWRZListe != null) {
			fWRZListe.clear();
		}
	}

	private void ClearWRZAusgleichListe() {
		if (fWRZAusgleichListe != null) {
			fWRZAusgleichListe.clear();
		}
	}

	/**
	 * Blank placeholder entry used to pre-fill the fixed slots of WRZVerkuerzungen.Daten.
	 */
	private TRecWRZ InitWRZVerkuerzung() {
		TRecWRZ result = new TRecWRZ();

		result.Aktiv = false;
		result.Beginn = 0;
		result.Ende = 0;
		result.Dauer = 0;
		result.Verkuerzung = 0;
		result.AusgleichBis = 0;

		return result;
	}
	
	/**
	 * Sets every result field to its "nothing yet" state. Each DiffAktuellSoll starts at minus its
	 * target, because no current rest has been counted yet. For example, with a WRZNormal of
	 * 162000 s it starts at -162000.
	 */
	private TRecDispozeiten InitDispozeiten(TRecDispozeiten aDispozeiten) {
		aDispozeiten.PrognoseBis = TimeHelper.getCurrentUnixTimeUtc();

		aDispozeiten.LtzTaetigkeit = new TRecTaetigkeit();
		aDispozeiten.LtzTaetigkeit.Typ = -1;
		aDispozeiten.LtzTaetigkeit.Beginn = 0;
		aDispozeiten.LtzTaetigkeit.Dauer = 0;
		aDispozeiten.LtzTaetigkeit.Ende = 0;

		aDispozeiten.LZBDaten = InitLZB();

		aDispozeiten.TRZDaten = new TRecTRZDaten();
		aDispozeiten.TRZDaten.LtzRZVorhanden = false;
		aDispozeiten.TRZDaten.LtzRZBeginn = 0;
		aDispozeiten.TRZDaten.LtzRZEnde = 0;
		aDispozeiten.TRZDaten.LtzRZDauer = 0;
		aDispozeiten.TRZDaten.DauerSeitLtzRZ = 0;
		aDispozeiten.TRZDaten.RestBisNextRZ = 0;
		aDispozeiten.TRZDaten.NaechsteRZBis = 0;
		// Before any rest has been evaluated, the next daily and weekly rests must be of full
		// length.
		aDispozeiten.TRZDaten.NaechsteRZDauer = fDispoInfos.fUAWerte.Soll.TRZNormal;
		aDispozeiten.TRZDaten.RZBlockFuerSplitting = 0;
		aDispozeiten.TRZDaten.RZSplittingZulaessig = false;
		aDispozeiten.TRZDaten.RZUeberfaellig = false;
		aDispozeiten.TRZDaten.Team = false;

		aDispozeiten.TRZDaten.RZ = 0;
		aDispozeiten.TRZDaten.BZ = 0;
		aDispozeiten.TRZDaten.AZ = 0;
		aDispozeiten.TRZDaten.LZ = 0;
		aDispozeiten.TRZDaten.AZ_LZ = 0;
		aDispozeiten.TRZDaten.BZ_AZ_LZ = 0;
		aDispozeiten.TRZDaten.DauerAktuelleRZ = 0;
		aDispozeiten.TRZDaten.DiffAktuellSoll = -fDispoInfos.fUAWerte.Soll.TRZNormal;

		aDispozeiten.TLZDaten = new TRecTLZDaten();
		aDispozeiten.TLZDaten.Aktiv = false;
		aDispozeiten.TLZDaten.Beginn = 0;
		aDispozeiten.TLZDaten.Dauer = 0;
		aDispozeiten.TLZDaten.LZZulaessig = 0;
		aDispozeiten.TLZDaten.RestLZ = 0;
		aDispozeiten.TLZDaten.RestLZBereinigt = 0;
		aDispozeiten.TLZDaten.LZZulang = false;
		aDispozeiten.TLZDaten.LZBereinigtZulang = false;

		// Cleared together with the record, because GetLtzWRZ fills the index again on each run.
		fLtzWRZEvent = -1;
		aDispozeiten.WRZDaten = new TRecWRZDaten();
		aDispozeiten.WRZDaten.LtzRZVerkuerzt = false;
		aDispozeiten.WRZDaten.LtzRZBeginn = 0;
		aDispozeiten.WRZDaten.LtzRZEnde = 0;
		aDispozeiten.WRZDaten.LtzRZDauer = 0;
		aDispozeiten.WRZDaten.DauerSeitLtzRZ = 0;
		aDispozeiten.WRZDaten.RestBisNextRZ = 0;
		aDispozeiten.WRZDaten.NaechsteRZBis = 0;
		aDispozeiten.WRZDaten.NaechsteRZDauer = fDispoInfos.fUAWerte.Soll.WRZNormal;
		aDispozeiten.WRZDaten.LtzRZAusgleich = 0;
		aDispozeiten.WRZDaten.LtzRZAusgleichBis = 0;
		aDispozeiten.WRZDaten.AnzahlTRZVerkuerzungen = 0;
		aDispozeiten.WRZDaten.AnzahlTLZVerlaengerungen = 0;
		aDispozeiten.WRZDaten.RZUeberfaellig = false;
		aDispozeiten.WRZDaten.DauerAktuelleRZ = 0;
		aDispozeiten.WRZDaten.DiffAktuellSoll = -fDispoInfos.fUAWerte.Soll.WRZNormal;
		aDispozeiten.WRZDaten.RestTRZVerkuerzungen = fDispoInfos.fUAWerte.Soll.TRZAnzVerkuerzt;
		aDispozeiten.WRZDaten.RestTLZVerlaengerungen = fDispoInfos.fUAWerte.Soll.TLZAnzVerl;

		aDispozeiten.WLZDaten = new TRecWLZDaten();
		aDispozeiten.WLZDaten.Aktiv = false;
		aDispozeiten.WLZDaten.LZAktWoche = 0;
		aDispozeiten.WLZDaten.LZDoppelwoche = 0;
		aDispozeiten.WLZDaten.RestLZ = 0;
		aDispozeiten.WLZDaten.WLZZulang = false;
		aDispozeiten.WLZDaten.DWLZZulang = false;

		aDispozeiten.WRZVerkuerzungen = new TRecWRZVerkuerzungen();
		aDispozeiten.WRZVerkuerzungen.Anzahl = 0;
		// CheckWRZAusgleich writes with set(j) rather than add, so these placeholder slots must
		// exist first. That caps the stored reductions at cMaxWRZVerkuerzungen.
		for (int i = 0; i < TRecWRZVerkuerzungen.cMaxWRZVerkuerzungen; i++) {
			aDispozeiten.WRZVerkuerzungen.Daten.add(i, InitWRZVerkuerzung());
		}

		return aDispozeiten;
	}
	
	private void InitWerte() {
		fDispoZeiten = new TRecDispozeiten();

		fDispoZeiten = InitDispozeiten(fDispoZeiten);
	}

	/**
	 * Runs the whole evaluation for one reference time. The order matters: GetLtzWRZ supplies the
	 * start indices and current rest totals for the later passes. SetWRZDaten and
	 * BerechneSchichten must finish before AbgleichRestZeiten can clamp against their
	 * RestBisNextRZ values, and CheckDispozeiten grades the clamped results.
	 */
	private void ErmittleDispozeiten() {
		fEndeZeitpunkt = TimeHelper.getCurrentUnixTimeUtc();

		InitWerte();

		fDispoZeiten = InitDispozeiten(fDispoZeiten);

		// Both lists are rebuilt on every run. Without clearing, AddWRZ and AddWRZAusgleich would
		// keep entries from earlier runs, because they skip keys that are already present.
		ClearWRZListe();
		ClearWRZAusgleichListe();
		fLtzWRZEvent = GetLtzWRZ();

		BerechneLZBDaten();
		SetWRZDaten();
		BerechneSchichten();

		CheckWRZAusgleich();
		AbgleichRestZeiten();
		fRC = CheckDispozeiten();
	}

	/**
	 * Reads events through ReadBackwardList after ForwardList, so the first event read sets the
	 * reference end and becomes the last activity. Rest and standby events are summed into the
	 * current rest and current break until the first work or driving event. Pauses of at least
	 * WRZVerkuerzt are registered as weekly rests. Returns the index stored for the newest such
	 * rest, or -1 when there is none.
	 */
	private int GetLtzWRZ() {
		int result;
		TTBEvent wEvent;
		long wEventDauer;
		boolean wLtzWRZFound;
		boolean wEnde;
		boolean wFirstEventRZ;
		boolean wFirstEventUB;
		long wEndeZeitpunkt;

		result = -1;
		wEnde = false;
		wLtzWRZFound = false;
		wEndeZeitpunkt = -1;
		wFirstEventRZ = true;
		wFirstEventUB = true;

		fDispoInfos.ForwardList();

		while ((wEvent = fDispoInfos.ReadBackwardList()) != null) {
			if (wEnde) {
				break;
			}

			// TTBEvent.GetEventDauer is used here, not the private GetEventDauer of this class.
			wEventDauer = TTBEvent.GetEventDauer(wEvent);

			if (wEndeZeitpunkt == -1) {
				wEndeZeitpunkt = wEvent.Bis;
			}

			// Events ending after the first event read are skipped, so the reference end stays
			// fixed for the rest of the scan.
			if (wEvent.Bis > wEndeZeitpunkt) {
				continue;
			}

			if (fDispoZeiten.LtzTaetigkeit.Typ == -1) {
				fDispoZeiten.LtzTaetigkeit.Typ = wEvent.Level;
				fDispoZeiten.LtzTaetigkeit.Beginn = wEvent.Von;
				fDispoZeiten.LtzTaetigkeit.Ende = wEvent.Bis;
				fDispoZeiten.LtzTaetigkeit.Dauer = wEventDauer;
			}

			// Only the first qualifying break is kept, because fLtzUB is set only while it is
			// still negative.
			if ((fLtzUB < 0) && ((wEvent.Level == TTBEvent.cEventPause) || (wEvent.Level == TTBEvent.cEventBereit)) && (TTBEvent.GetEventDauer(wEvent) > fDispoInfos.fUAWerte.Soll.MinGesamtpause)) {
				fLtzUB = fDispoInfos.fEventIndex;
			}

			// Any level other than the four checked here is ignored and neither ends nor extends
			// the current rest.
			if ((wEvent.Level != TTBEvent.cEventPause) && (wEvent.Level != TTBEvent.cEventBereit) && (wEvent.Level != TTBEvent.cEventArbeit) && (wEvent.Level != TTBEvent.cEventFahrt)) {
				continue;
			}

			// Work and driving end the current rest, so DauerAktuelleRZ only sums the rests after
			// the newest activity.
			if ((wEvent.Level != TTBEvent.cEventPause) && (wEvent.Level != TTBEvent.cEventBereit)) {
				// keine RZ => RZ nicht beeinflusst
				wFirstEventRZ = false;
				if (wFirstEventUB) {
					fDispoZeiten.LZBDaten.DauerAktuelleUB += TTBEvent.GetEventDauer(wEvent);
				}
				continue;
			}

			if (wFirstEventRZ) {
				fDispoZeiten.WRZDaten.DauerAktuelleRZ += wEventDauer;
			}
			if (wFirstEventUB) {
				fDispoZeiten.LZBDaten.DauerAktuelleUB += wEventDauer;
			}

			// Once the latest weekly rest is found, older ones are still added until one ends
			// before the reference end minus one day and cWRZAusgleichFrist days; the loop then
			// stops at the next read.
			if (wEventDauer >= fDispoInfos.fUAWerte.Soll.WRZVerkuerzt) {
				// Every long enough rest is registered, not only the newest. That lets WRZAbgleich
				// and the compensation matching see the rests within the compensation window.
				AddWRZ(wEvent);

				if (wLtzWRZFound) {
					// Example: with cWRZAusgleichFrist 21, the cut-off is 22 days (1900800 s)
					// before the reference end.
					if (wEvent.Bis < (wEndeZeitpunkt - cWRZAusgleichFrist * cDay - cDay)) {
						wEnde = true;
						continue;
					} else {
						wEnde = false;
						continue;
					}
				}

				// Only the newest long rest reaches this point, because every later match leaves
				// through the wLtzWRZFound branch above.
				fDispoZeiten.WRZDaten.LtzRZBeginn = wEvent.Von;
				fDispoZeiten.WRZDaten.LtzRZEnde = wEvent.Bis;
				result = fDispoInfos.fEventIndex;

				wLtzWRZFound = true;

				// Steps the cursor once with ReadList, so the returned index is the cursor
				// position after that step; if ReadList returns null, the index of the rest itself
				// is kept.
				wEvent = fDispoInfos.ReadList();
				if (wEvent != null) {
					result = fDispoInfos.fEventIndex;
				}
			}
		}

		return result;
	}

	/**
	 * Sums the time of each level inside [aVon, aBis). Empty or reversed ranges return a record
	 * with nothing set. The scan reads events through ReadBackwardList and stops as soon as
	 * CheckEvent reports an event that ends at or before aVon.
	 */
	private TRecLevelSummen GetLevelSummen(long aVon, long aBis) {
		TRecLevelSummen result;
		TTBEvent wEvent;
		boolean wEnde;

		result = new TRecLevelSummen();

		if (aVon >= aBis) {
			return result;
		}

		result.Beginn = aVon;
		result.Ende = aBis;
		result.Dauer = GetDauer(aBis - aVon);

		wEnde = false;

		fDispoInfos.ForwardList();

		while ((wEvent = fDispoInfos.ReadBackwardList()) != null) {
			wEnde = CheckEvent(wEvent, aVon, aBis, result);
			if (wEnde) {
				break;
			}
		}

		return result;
	}

	/**
	 * Adds the part of aEvent that lies inside the range. It returns true only for an event that
	 * ends at or before aVon, which tells GetLevelSummen to stop. Events starting at or after aBis
	 * are passed over without stopping.
	 */
	private boolean CheckEvent(TTBEvent aEvent, long aVon, long aBis, TRecLevelSummen aRecLevelSummen) {
		boolean result = false;

		if (aEvent.Von >= aBis) {
			return result;
		}

		if (aEvent.Bis <= aVon) {
			result = true;
		} else if (aEvent.Von < aVon) {
			AddLevel(aEvent.Level, aVon, aEvent.Bis, aRecLevelSummen);
		} else if (aEvent.Bis > aBis) {
			AddLevel(aEvent.Level, aEvent.Von, aBis, aRecLevelSummen);
		} else {
			AddLevel(aEvent.Level, aEvent.Von, aEvent.Bis, aRecLevelSummen);
		}

		return result;
	}

	/**
	 * Each level keeps its own count and minute-truncated total. All levels except pause also
	 * update the overall start and end through SetBeginnEnde, so Geladen means that some non-pause
	 * time fell in the range.
	 */
	private void AddLevel(int aLevel, long aBeginn, long aEnde, TRecLevelSummen aRecLevelSummen) {
		long wDauer = aEnde - aBeginn;

		switch (aLevel) {
			case TTBEvent.cEventPause:
				aRecLevelSummen.Ruhe.Dauer = GetDauer(aRecLevelSummen.Ruhe.Dauer + wDauer);
				aRecLevelSummen.Ruhe.Anzahl++;
				break;
			case TTBEvent.cEventBereit:
				aRecLevelSummen.Bereit.Dauer = GetDauer(aRecLevelSummen.Bereit.Dauer + wDauer);
				aRecLevelSummen.Bereit.Anzahl++;
				SetBeginnEnde(aBeginn, aEnde, aRecLevelSummen);
				break;
			case TTBEvent.cEventArbeit:
				aRecLevelSummen.Arbeit.Dauer = GetDauer(aRecLevelSummen.Arbeit.Dauer + wDauer);
				aRecLevelSummen.Arbeit.Anzahl++;
				SetBeginnEnde(aBeginn, aEnde, aRecLevelSummen);
				break;
			case TTBEvent.cEventFahrt:
				aRecLevelSummen.Fahrt.Dauer = GetDauer(aRecLevelSummen.Fahrt.Dauer + wDauer);
				aRecLevelSummen.Fahrt.Anzahl++;
				SetBeginnEnde(aBeginn, aEnde, aRecLevelSummen);
				break;
			case TTBEvent.cEventUnbZeit:
				aRecLevelSummen.Unbekannt.Dauer = GetDauer(aRecLevelSummen.Unbekannt.Dauer + wDauer);
				aRecLevelSummen.Unbekannt.Anzahl++;
				SetBeginnEnde(aBeginn, aEnde, aRecLevelSummen);
				break;
			default:
				aRecLevelSummen.Sonstige.Dauer = GetDauer(aRecLevelSummen.Sonstige.Dauer + wDauer);
				aRecLevelSummen.Sonstige.Anzahl++;
				SetBeginnEnde(aBeginn, aEnde, aRecLevelSummen);
				break;
		}
	}

	/**
	 * The first call sets Beginn, and only when SchichtBeginn is negative. Ende only moves
	 * forward, so it ends up as the latest end seen.
	 */
	private void SetBeginnEnde(long aBeginn, long aEnde, TRecLevelSummen aRecLevelSummen) {
		if (!aRecLevelSummen.Geladen) {
			if (aRecLevelSummen.SchichtBeginn < 0) {
				aRecLevelSummen.Beginn = aBeginn;
			}

			aRecLevelSummen.Geladen = true;
		}

		if (aRecLevelSummen.Ende < aEnde) {
			aRecLevelSummen.Ende = aEnde;
		}
	}

	private TRecLevelSumme InitLevelsumme() {
		TRecLevelSumme result;

		result = new TRecLevelSumme();

		result.Anzahl = 0;
		result.Dauer = 0;

		return result;
	}

	private TRecLevelSummen InitLevelsummen() {
		TRecLevelSummen result;

		result = new TRecLevelSummen();

		result.Geladen = false;
		result.Beginn = 0;
		result.Ende = 0;
		result.Dauer = 0;
		result.SchichtBeginn = 0;
		result.SchichtEnde = 0;
		result.SchichtDauer = 0;

		result.Ruhe = InitLevelsumme();
		result.Bereit = InitLevelsumme();
		result.Arbeit = InitLevelsumme();
		result.Fahrt = InitLevelsumme();
		result.Unbekannt = InitLevelsumme();
		result.Sonstige = InitLevelsumme();

		return result;
	}

	private TRecSchicht InitSchicht() {
		TRecSchicht result;

		result = new TRecSchicht();

		result.Aktiv = false;
		result.Beginn = -1;
		result.Ende = 0;
		result.Dauer = 0;
		result.RZ = 0;
		result.BZ = 0;
		result.AZ = 0;
		result.LZ = 0;

		result.TLZAktiv = false;
		result.TLZBeginn = 0;
		result.TLZ = 0;

		return result;
	}

	private TRecBezugszeitraum InitBezugszeitraum() {
		TRecBezugszeitraum result;

		result = new TRecBezugszeitraum();

		result.Aktiv = false;
		result.Beginn = -1;
		result.Ende = 0;
		result.Dauer = 0;
		result.MaxRZ = 0;
		result.LtzRZ = 0;
		result.Team = false;
		result.DauerOhneTeam = 0;
		result.RZSplittingZulaessig = false;
		result.TRZBezugUeberschritten = false;
		result.RZ = 0;
		result.BZ = 0;
		result.AZ = 0;
		result.LZ = 0;
		result.DauerAktRZ = 0;

		return result;
	}

	/**
	 * Also resets fLtzUB as a side effect, so the callers that use fLtzUB read it before calling
	 * this.
	 */
	private TRecLZBDaten InitLZB() {
		TRecLZBDaten result;

		result = new TRecLZBDaten();

		// The remaining drive times start at the full Lenkabschnitt, and the required break starts
		// at the unsplit MinGesamtpause.
		fLtzUB = -1;

		result.Aktiv = false;
		result.Beginn = 0;
		result.Ende = 0;
		result.Dauer = 0;
		result.LZDauer = 0;
		result.RestLZ = fDispoInfos.fUAWerte.Soll.Lenkabschnitt;
		result.RestLZBereinigt = fDispoInfos.fUAWerte.Soll.Lenkabschnitt;
		result.MinDauerUB = fDispoInfos.fUAWerte.Soll.MinGesamtpause;
		result.MaxUB = 0;
		result.UBSplittingZulaessig = false;
		result.RestLZZulang = false;
		result.RestLZBereinigtZulang = false;

		result.DauerAktuelleUB = 0;
		result.DiffAktuellSoll = -fDispoInfos.fUAWerte.Soll.MinGesamtpause;

		return result;
	}

	/**
	 * Collects one rule violation with its time span, the moment it applies, and the target and
	 * actual values. Check clears the list at the start of each run.
	 */
	private void AddVerstoss(int aKennung, long aBeginn, long aEnde, long aZeitstempel, long aSoll, long aIst) {
		TRecVerstoss wVerstoss;

		wVerstoss = new TRecVerstoss();

		wVerstoss.Kennung = aKennung;
		wVerstoss.Beginn = aBeginn;
		wVerstoss.Ende = aEnde;
		wVerstoss.Zeitstempel = aZeitstempel;
		wVerstoss.Soll = aSoll;
		wVerstoss.Ist = aIst;
		wVerstoss.Bemerkung = "";

		fVerstossListe.addVerstoss(wVerstoss);
	}

	/**
	 * Returns 0 for events whose end is not after their start; otherwise the length truncated to
	 * whole minutes, e.g. 3725 s gives 3720.
	 */
	private long GetEventDauer(TTBEvent aEvent) {
		long result;

		result = 0;

		if (aEvent.Bis > aEvent.Von) {
			result = GetDauer(aEvent.Bis - aEvent.Von);
		}

		return result;
	}

	/**
	 * Crewed periods (Team) use the longer reference span TRZBezugMF for the daily rest.
	 */
	private long GetTRZBezug(boolean aTeam) {
		long result;

		if (aTeam) {
			result = fDispoInfos.fUAWerte.Soll.TRZBezugMF;
		} else {
			result = fDispoInfos.fUAWerte.Soll.TRZBezug;
		}

		return result;
	}

	/**
	 * A shift opens with the first event whose Level is above cEventPause. Later events of such
	 * levels push Ende forward only when they end later. The first driving event marks the start
	 * of the daily driving time.
	 */
	private void SetSchicht(TTBEvent aEvent) {
		if (!fAktSchicht.Aktiv) {
			if (aEvent.Level > TTBEvent.cEventPause) {
				fAktSchicht.Aktiv = true;
				fAktSchicht.Beginn = aEvent.Von;
				fAktSchicht.Ende = aEvent.Von;
				fAktSchicht.Dauer = 0;
			}
		}

		if (fAktSchicht.Aktiv) {
			if (aEvent.Level > TTBEvent.cEventPause) {
				if (aEvent.Bis > fAktSchicht.Ende) {
					fAktSchicht.Aktiv = true;
					fAktSchicht.Ende = aEvent.Bis;
					fAktSchicht.Dauer = TTBEvent.GetDauer(fAktSchicht.Beginn, fAktSchicht.Ende);
				}
			}
		}

		if (aEvent.Level == TTBEvent.cEventFahrt) {
			if (!fAktSchicht.TLZAktiv) {
				fAktSchicht.TLZAktiv = true;
				fAktSchicht.TLZBeginn = aEvent.Von;
			}
		}
	}

	/**
	 * Like SetSchicht, but the reference period's Ende takes each qualifying event's end directly.
	 * Every event, rest included, also updates the crew state while the period is open.
	 */
	private void SetBezugszeitraum(TTBEvent aEvent) {
		if (!fAktBezugszeitraum.Aktiv) {
			if (aEvent.Level > TTBEvent.cEventPause) {
				fAktBezugszeitraum.Aktiv = true;
				fAktBezugszeitraum.Beginn = aEvent.Von;
				fAktBezugszeitraum.Ende = aEvent.Von;
				fAktBezugszeitraum.Dauer = 0;
			}
		}

		if (fAktBezugszeitraum.Aktiv) {
			CheckMehrfahrerbesatzung(aEvent, fAktBezugszeitraum);
			if (aEvent.Level > TTBEvent.cEventPause) {
				fAktBezugszeitraum.Aktiv = true;
				fAktBezugszeitraum.Ende = aEvent.Bis;
				fAktBezugszeitraum.Dauer = TTBEvent.GetDauer(fAktBezugszeitraum.Beginn, fAktBezugszeitraum.Ende);
			}
		}
	}

	/**
	 * Decides whether the last rest (LtzRZ) ends the daily rest period: a full daily rest, a
	 * second split part after a large enough first part, a reduced rest while reductions remain,
	 * or at least MindRZfuerTLZUB. The time beyond the target is recorded as a compensation
	 * entry, e.g. TRZNormal 660 min and LtzRZ 700 min give 40 min. A reduced rest beyond the
	 * allowed reductions is a violation.
	 */
	private boolean CheckTRZ(TTBEvent aEvent) {
		boolean result = false;

		if (fAktBezugszeitraum.Aktiv) {
			if (fAktBezugszeitraum.LtzRZ >= fDispoInfos.fUAWerte.Soll.TRZNormal) {
				result = true;
				AddWRZAusgleich(aEvent.Bis, fAktBezugszeitraum.LtzRZ - fDispoInfos.fUAWerte.Soll.TRZNormal);
			} else if ((fAktBezugszeitraum.LtzRZ >= fDispoInfos.fUAWerte.Soll.ETRZLetzterAbschnitt) && (fAktBezugszeitraum.MaxRZ >= fDispoInfos.fUAWerte.Soll.ETRZErsterAbschnitt)) {
				result = true;
				AddWRZAusgleich(aEvent.Bis, fAktBezugszeitraum.LtzRZ - fDispoInfos.fUAWerte.Soll.ETRZLetzterAbschnitt);
			} else if (fAktBezugszeitraum.LtzRZ >= fDispoInfos.fUAWerte.Soll.TRZVerkuerzt) {
				result = true;
				if (fDispoZeiten.WRZDaten.AnzahlTRZVerkuerzungen < fDispoInfos.fUAWerte.Soll.TRZAnzVerkuerzt) {
					AddWRZAusgleich(aEvent.Bis, fAktBezugszeitraum.LtzRZ - fDispoInfos.fUAWerte.Soll.TRZVerkuerzt);
					fDispoZeiten.WRZDaten.AnzahlTRZVerkuerzungen++;
				} else {
					// From CheckTRZ this is reached only with LtzRZ at least TRZVerkuerzt, so the
					// target recorded there is TRZNormal.
					AddTRZBlockVerstoss();
				}
			} else if (fAktBezugszeitraum.LtzRZ >= fDispoInfos.fUAWerte.Soll.MindRZfuerTLZUB) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * The daily driving time counts against the allowed extensions only when it is above
	 * TLZNormal. Above TLZVerlaengert it is always a violation, and it is also a violation once
	 * the extension counter has reached TLZAnzVerl.
	 */
	private void CheckTLZ() {
		if ((fAktSchicht.TLZAktiv) && (fAktSchicht.TLZ > fDispoInfos.fUAWerte.Soll.TLZNormal)) {
			if (fDispoZeiten.WRZDaten.AnzahlTLZVerlaengerungen >= fDispoInfos.fUAWerte.Soll.TLZAnzVerl) {
				// zu viele Verlängerungen
				AddVerstoss(cVS_TLZZuGross, fAktSchicht.TLZBeginn, fAktSchicht.Ende, fAktSchicht.Ende, fDispoInfos.fUAWerte.Soll.TLZNormal, fAktSchicht.TLZ);
			} else if (fAktSchicht.TLZ > fDispoInfos.fUAWerte.Soll.TLZVerlaengert) {
				// auf jeden Fall zu groß
				fDispoZeiten.WRZDaten.AnzahlTLZVerlaengerungen++;
				AddVerstoss(cVS_TLZZuGross, fAktSchicht.TLZBeginn, fAktSchicht.Ende, fAktSchicht.Ende, fDispoInfos.fUAWerte.Soll.TLZVerlaengert, fAktSchicht.TLZ);
			} else {
				fDispoZeiten.WRZDaten.AnzahlTLZVerlaengerungen++;
			}
		}
	}

	/**
	 * Returns true when this break closes the current driving block: either a full MinGesamtpause,
	 * or a second part of at least MinLetztePause after an earlier part of at least
	 * MinEinzelpause. When the block is closed, it also checks the driving accumulated up to that
	 * break. Shorter breaks of at least MinEinzelpause are only remembered in MaxUB as a possible
	 * first part.
	 */
	private boolean CheckLZU(TRecLZBDaten aLZB, long aUBDauer) {
		boolean result = false;

		if (aUBDauer >= fDispoInfos.fUAWerte.Soll.MinGesamtpause) {
			// Gesamtpause erreicht => Lenkzeitunterbrechung abgeschlossen
			CheckLZBLenkzeit(aLZB);
			result = true;
		} else if (aUBDauer >= fDispoInfos.fUAWerte.Soll.MinLetztePause) {
			// geteilte Pause: vorherige Einzelpause erforderlich
			if (aLZB.MaxUB >= fDispoInfos.fUAWerte.Soll.MinEinzelpause) {
				CheckLZBLenkzeit(aLZB);
				result = true;
			} else if (aUBDauer >= fDispoInfos.fUAWerte.Soll.MinEinzelpause) {
				if (aUBDauer > aLZB.MaxUB) {
					aLZB.MaxUB = aUBDauer;
				}
			}
		} else {
			if (aUBDauer >= fDispoInfos.fUAWerte.Soll.MinEinzelpause) {
				if (aUBDauer > aLZB.MaxUB) {
					aLZB.MaxUB = aUBDauer;
				}
			}
		}

		return result;
	}

	/**
	 * Flags a violation when the driving in the closed block went beyond Lenkabschnitt.
	 */
	private void CheckLZBLenkzeit(TRecLZBDaten aLZB) {
		if (aLZB.LZDauer > fDispoInfos.fUAWerte.Soll.Lenkabschnitt) {
			AddVerstoss(cVS_LZUzuSpaet, aLZB.Beginn, aLZB.Ende, aLZB.Ende, fDispoInfos.fUAWerte.Soll.Lenkabschnitt, aLZB.LZDauer);
		}
	}

	/**
	 * The target is the reduced daily rest while reductions remain and the last rest is shorter
	 * than TRZVerkuerzt; otherwise it is TRZNormal.
	 */
	private void AddTRZBlockVerstoss() {
		long wSoll;

		if (fAktBezugszeitraum.LtzRZ >= fDispoInfos.fUAWerte.Soll.TRZVerkuerzt) {
			wSoll = fDispoInfos.fUAWerte.Soll.TRZNormal;
		} else {
			if (fDispoZeiten.WRZDaten.AnzahlTRZVerkuerzungen < fDispoInfos.fUAWerte.Soll.TRZAnzVerkuerzt) {
				wSoll = fDispoInfos.fUAWerte.Soll.TRZVerkuerzt;
			} else {
				wSoll = fDispoInfos.fUAWerte.Soll.TRZNormal;
			}
		}

		AddVerstoss(cVS_TRZBlock, fAktBezugszeitraum.Beginn, fAktBezugszeitraum.Ende, fAktBezugszeitraum.Ende, wSoll, fAktBezugszeitraum.LtzRZ);
	}

	/**
	 * Walks forward from the newest long break (or from the list start) and builds the current
	 * driving block. Rest and standby add to the running break only while a block is open. Each
	 * work or driving event first checks whether the break before it closed the block. The finally
	 * clause publishes the block even when the loop throws.
	 */
	private void BerechneLZBDaten() {
		TTBEvent wEvent;
		TTBEvent wLastEvent;
		TRecLZBDaten wLZB;
		long wEventDauer;
		boolean wEnde;
		long wDauerAktuelleUB;

		if (fLtzUB < 0) {
			fDispoInfos.fEventIndex = 0;
		} else {
			fDispoInfos.fEventIndex = fLtzUB;
		}
		wDauerAktuelleUB = 0;
		wLastEvent = null;
		wEnde = false;
		wLZB = InitLZB();

		try {
			while ((wEvent = fDispoInfos.ReadList()) != null) {
				if (wEnde) {
					break;
				}

				wLastEvent = wEvent;
				wEventDauer = TTBEvent.GetEventDauer(wEvent);

				switch (wEvent.Level) {
					case TTBEvent.cEventPause: // Ruhezeit
					case TTBEvent.cEventBereit: // Bereitschaftszeit
						// A break before any driving has started is not counted, so leading rest
						// never closes an empty block.
						if (wLZB.Aktiv) {
							wDauerAktuelleUB += wEventDauer;
						}
						break;
					case TTBEvent.cEventArbeit: // Arbeitszeit andere Tätigkeiten
						wLZB = CheckLZBUnterbrechung(wDauerAktuelleUB, wLZB, wEvent);
						wDauerAktuelleUB = 0;
						if (wLZB.Aktiv) {
							wLZB.Ende = wEvent.Bis;
							wLZB.Dauer = TTBEvent.GetDauer(wLZB.Beginn, wLZB.Ende);
							// Splitting is allowed once an earlier break part is longer than
							// MinEinzelpause.
							wLZB.UBSplittingZulaessig = wLZB.MaxUB > fDispoInfos.fUAWerte.Soll.MinEinzelpause;
						}
						break;
					case TTBEvent.cEventFahrt: // Lenkzeit
						wLZB = CheckLZBUnterbrechung(wDauerAktuelleUB, wLZB, wEvent);
						wDauerAktuelleUB = 0;
						if (wLZB.Aktiv) {
							wLZB.UBSplittingZulaessig = wLZB.MaxUB > fDispoInfos.fUAWerte.Soll.MinEinzelpause;
						} else {
							wLZB.Aktiv = true;
							wLZB.Beginn = wEvent.Von;
						}
						// Only driving events add to LZDauer; work events only extend the block's
						// span.
						wLZB.LZDauer = wLZB.LZDauer + wEventDauer;
						wLZB.Ende = wEvent.Bis;
						wLZB.Dauer = TTBEvent.GetDauer(wLZB.Beginn, wLZB.Ende);
						break;
				}
			}

			// The break still running at the end of the list is checked against the last event. It
			// is also kept as DauerAktuelleUB, so callers see how long the current break has
			// lasted.
			if (wLastEvent != null) {
				wLZB = CheckLZBUnterbrechung(wDauerAktuelleUB, wLZB, wLastEvent);
				wLZB.DauerAktuelleUB = wDauerAktuelleUB;
			}
		} finally {
			SetLZBDaten(wLZB);
		}

	}

	/**
	 * Returns a fresh block when the break aDauer closes the current one; otherwise it returns the
	 * same block with its end moved to aEvent. Inactive blocks and zero-length breaks are returned
	 * unchanged.
	 */
	private TRecLZBDaten CheckLZBUnterbrechung(long aDauer, TRecLZBDaten aLZB, TTBEvent aEvent) {
		TRecLZBDaten result;
		TRecLZBDaten wLZB;

		result = aLZB;
		wLZB = result;
		if (wLZB.Aktiv) {
			if (aDauer > 0) {
				if (CheckLZU(wLZB, aDauer)) {
					wLZB = InitLZB();
				} else {
					wLZB.Ende = aEvent.Bis;
					wLZB.Dauer = TTBEvent.GetEventDauer(aEvent);
				}
			}
		}

		result = wLZB;

		return result;
	}

	/**
	 * Starts at the event index found by GetLtzWRZ and splits the time after it into shifts and
	 * daily reference periods. A pause that CheckTRZ accepts as a daily rest closes both and
	 * starts new ones. The finally clause publishes daily rest, daily driving and weekly driving
	 * data for the shift still open, in an order that later steps depend on.
	 */
	private void BerechneSchichten() {
		TTBEvent wEvent;
		long wEventDauer;
		boolean wEnde;

		if (fLtzWRZEvent < 0) {
			fDispoInfos.fEventIndex = 0;
		} else {
			fDispoInfos.fEventIndex = fLtzWRZEvent;
		}
		wEnde = false;

		try {
			fAktSchicht = InitSchicht();
			fAktBezugszeitraum = InitBezugszeitraum();

			// The first event read is not added to any totals; it is only offered to SetLtzTRZ as
			// the last daily rest.
			wEvent = fDispoInfos.ReadList();
			if (wEvent == null) {
				wEnde = true;
			}

			if (!wEnde) {
				SetLtzTRZ(wEvent);
			}

			while ((wEvent = fDispoInfos.ReadList()) != null) {
				if (wEnde) {
					break;
				}

				wEventDauer = TTBEvent.GetEventDauer(wEvent);

				SetSchicht(wEvent);
				SetBezugszeitraum(wEvent);

				if (wEnde) {
					continue;
				}

				switch (wEvent.Level) {
					case TTBEvent.cEventPause: // Ruhezeit
						fAktBezugszeitraum.DauerAktRZ += wEventDauer;
						fAktBezugszeitraum.LtzRZ = wEventDauer;
						// Only pauses of at least the reduced daily rest can end the period;
						// shorter ones are counted as rest inside the shift.
						if (wEventDauer >= fDispoInfos.fUAWerte.Soll.TRZVerkuerzt) {
							if (CheckTRZ(wEvent)) {
								SetLtzTRZ(wEvent);
								CheckTLZ();
								// CheckTLZ runs before the reset, so it still sees the daily
								// driving of the shift that just ended.
								fAktSchicht = InitSchicht();
								fAktBezugszeitraum = InitBezugszeitraum();
							} else {
								fAktSchicht.RZ += wEventDauer;
								fAktBezugszeitraum.RZ += wEventDauer;
								if (wEventDauer > fAktBezugszeitraum.MaxRZ) {
									fAktBezugszeitraum.MaxRZ = wEventDauer;
								}
								fAktBezugszeitraum.RZSplittingZulaessig = fAktBezugszeitraum.MaxRZ >= fDispoInfos.fUAWerte.Soll.ETRZErsterAbschnitt;
							}
						} else {
							fAktSchicht.RZ += wEventDauer;
							fAktBezugszeitraum.RZ += wEventDauer;
							if (wEventDauer > fAktBezugszeitraum.MaxRZ) {
								fAktBezugszeitraum.MaxRZ = wEventDauer;
							}
							fAktBezugszeitraum.LtzRZ = wEventDauer;
							fAktBezugszeitraum.RZSplittingZulaessig = fAktBezugszeitraum.MaxRZ >= fDispoInfos.fUAWerte.Soll.ETRZErsterAbschnitt;
						}
						break;
					case TTBEvent.cEventBereit: // Bereitschaftszeit
						fAktSchicht.BZ += wEventDauer;
						fAktBezugszeitraum.BZ += wEventDauer;
						// Any non-rest activity interrupts the rest in progress, so DauerAktRZ
						// starts again from zero.
						fAktBezugszeitraum.DauerAktRZ = 0;
						fAktBezugszeitraum.RZSplittingZulaessig = fAktBezugszeitraum.MaxRZ >= fDispoInfos.fUAWerte.Soll.ETRZErsterAbschnitt;
						break;
					case TTBEvent.cEventArbeit: // Arbeitszeit andere Tätigkeiten
						fAktSchicht.AZ += wEventDauer;
						fAktBezugszeitraum.AZ += wEventDauer;
						fAktBezugszeitraum.DauerAktRZ = 0;
						fAktBezugszeitraum.RZSplittingZulaessig = fAktBezugszeitraum.MaxRZ >= fDispoInfos.fUAWerte.Soll.ETRZErsterAbschnitt;
						break;
					case TTBEvent.cEventFahrt: // Lenkzeit
						fAktSchicht.LZ += wEventDauer;
						fAktBezugszeitraum.LZ += wEventDauer;
						fAktSchicht.TLZ += wEventDauer;
						fAktBezugszeitraum.DauerAktRZ = 0;
						fAktBezugszeitraum.RZSplittingZulaessig = fAktBezugszeitraum.MaxRZ >= fDispoInfos.fUAWerte.Soll.ETRZErsterAbschnitt;
						break;
				}
			}
		} finally {
			SetTRZDaten(fAktBezugszeitraum, fAktSchicht);
			// SetTLZDaten must run before SetWLZDaten, because SetWLZDaten lowers
			// TLZDaten.RestLZBereinigt further.
			SetTLZDaten(fAktBezugszeitraum, fAktSchicht);
			SetWLZDaten();
			fDispoZeiten.PrognoseBis = fEndeZeitpunkt;
		}
	}

	/**
	 * Copies the current driving block into the result. The required break shrinks to
	 * MinLetztePause when splitting is allowed. DiffAktuellSoll is the current break minus that
	 * requirement, e.g. 900 s against 2700 s gives -1800.
	 */
	private void SetLZBDaten(TRecLZBDaten aLZB) {
		if (aLZB.Aktiv) {
			fDispoZeiten.LZBDaten.Aktiv = true;
			fDispoZeiten.LZBDaten.Beginn = aLZB.Beginn;
			fDispoZeiten.LZBDaten.Ende = aLZB.Ende;
			fDispoZeiten.LZBDaten.Dauer = TTBEvent.GetDauer(aLZB.Beginn, aLZB.Ende);
			fDispoZeiten.LZBDaten.LZDauer = aLZB.LZDauer;
			// The two-argument TTBEvent.GetDauer is given the driven time first and the
			// Lenkabschnitt limit second. A negative result marks the block as too long just
			// below.
			fDispoZeiten.LZBDaten.RestLZ = TTBEvent.GetDauer(aLZB.LZDauer, fDispoInfos.fUAWerte.Soll.Lenkabschnitt);
			fDispoZeiten.LZBDaten.RestLZBereinigt = fDispoZeiten.LZBDaten.RestLZ;
			fDispoZeiten.LZBDaten.MaxUB = aLZB.MaxUB;
			fDispoZeiten.LZBDaten.UBSplittingZulaessig = aLZB.UBSplittingZulaessig;

			if (fDispoZeiten.LZBDaten.UBSplittingZulaessig) {
				fDispoZeiten.LZBDaten.MinDauerUB = fDispoInfos.fUAWerte.Soll.MinLetztePause;
			} else {
				fDispoZeiten.LZBDaten.MinDauerUB = fDispoInfos.fUAWerte.Soll.MinGesamtpause;
			}

			if (fDispoZeiten.LZBDaten.RestLZ >= 0) {
				fDispoZeiten.LZBDaten.RestLZZulang = false;
			} else {
				fDispoZeiten.LZBDaten.RestLZZulang = true;
			}
		} else {
			fDispoZeiten.LZBDaten.RestLZZulang = false;
		}

		fDispoZeiten.LZBDaten.DauerAktuelleUB = aLZB.DauerAktuelleUB;
		fDispoZeiten.LZBDaten.DiffAktuellSoll = fDispoZeiten.LZBDaten.DauerAktuelleUB - fDispoZeiten.LZBDaten.MinDauerUB;
	}

	/**
	 * The latest weekly rest, if any, sets the target for the next one: after a reduced rest the
	 * next must be normal, and the missing time must be made up by LtzRZEnde plus
	 * cWRZAusgleichFrist days. A violation is recorded when more than WRZBezug has passed since it
	 * ended.
	 */
	private void SetWRZDaten() {
		// Runs before BerechneSchichten. The remaining-reduction counts it writes are therefore
		// recomputed in SetTRZDaten once CheckTRZ and CheckTLZ have updated the counters.
		fDispoZeiten.WRZDaten.Aktiv = true;

		// Without a found weekly rest, LtzRZDauer stays 0 and the rest is treated as reduced.
		if (fDispoZeiten.WRZDaten.LtzRZEnde > fDispoZeiten.WRZDaten.LtzRZBeginn) {
			fDispoZeiten.WRZDaten.LtzRZDauer = GetDauer(fDispoZeiten.WRZDaten.LtzRZEnde - fDispoZeiten.WRZDaten.LtzRZBeginn);
		}

		if (fDispoZeiten.WRZDaten.LtzRZDauer < fDispoInfos.fUAWerte.Soll.WRZNormal) {
			fDispoZeiten.WRZDaten.LtzRZVerkuerzt = true;
		} else {
			fDispoZeiten.WRZDaten.LtzRZVerkuerzt = false;
		}

		if (fDispoZeiten.WRZDaten.LtzRZVerkuerzt) {
			// Example: with a WRZNormal of 162000 s and a last rest of 86400 s, 75600 s must be
			// made up within 21 days of the rest's end.
			fDispoZeiten.WRZDaten.LtzRZAusgleich = GetDauer(fDispoInfos.fUAWerte.Soll.WRZNormal - fDispoZeiten.WRZDaten.LtzRZDauer);
			fDispoZeiten.WRZDaten.LtzRZAusgleichBis = fDispoZeiten.WRZDaten.LtzRZEnde + cWRZAusgleichFrist * cDay;
			fDispoZeiten.WRZDaten.NaechsteRZDauer = fDispoInfos.fUAWerte.Soll.WRZNormal;
		} else {
			fDispoZeiten.WRZDaten.NaechsteRZDauer = fDispoInfos.fUAWerte.Soll.WRZVerkuerzt;
		}

		// Skipped when no weekly rest was found (LtzRZEnde 0) or when the rest ends after the
		// reference time; then the remaining time stays 0.
		if ((fDispoZeiten.WRZDaten.LtzRZEnde > 0) && (fEndeZeitpunkt >= fDispoZeiten.WRZDaten.LtzRZEnde)) {
			fDispoZeiten.WRZDaten.DauerSeitLtzRZ = GetDauer(fEndeZeitpunkt - fDispoZeiten.WRZDaten.LtzRZEnde);
			fDispoZeiten.WRZDaten.RestBisNextRZ = GetDauer(fDispoInfos.fUAWerte.Soll.WRZBezug - fDispoZeiten.WRZDaten.DauerSeitLtzRZ);
			fDispoZeiten.WRZDaten.NaechsteRZBis = fDispoZeiten.WRZDaten.LtzRZEnde + fDispoInfos.fUAWerte.Soll.WRZBezug;
			if (fDispoZeiten.WRZDaten.DauerSeitLtzRZ > fDispoInfos.fUAWerte.Soll.WRZBezug) {
				// WRZ überschritten => WRZ-Verstoß
				fDispoZeiten.WRZDaten.RZUeberfaellig = true;
				AddVerstoss(cVS_WRZUeberfaellig, fDispoZeiten.WRZDaten.LtzRZEnde, fDispoZeiten.WRZDaten.LtzRZEnde
						+ fDispoZeiten.WRZDaten.DauerSeitLtzRZ, fEndeZeitpunkt, fDispoInfos.fUAWerte.Soll.WRZBezug,
						fDispoZeiten.WRZDaten.DauerSeitLtzRZ);
			}
		}

		// Negative while the rest in progress is still shorter than the next required weekly rest.
		fDispoZeiten.WRZDaten.DiffAktuellSoll = fDispoZeiten.WRZDaten.DauerAktuelleRZ - fDispoZeiten.WRZDaten.NaechsteRZDauer;
		fDispoZeiten.WRZDaten.RestTRZVerkuerzungen = fDispoInfos.fUAWerte.Soll.TRZAnzVerkuerzt - fDispoZeiten.WRZDaten.AnzahlTRZVerkuerzungen;
		fDispoZeiten.WRZDaten.RestTLZVerlaengerungen = fDispoInfos.fUAWerte.Soll.TLZAnzVerl - fDispoZeiten.WRZDaten.AnzahlTLZVerlaengerungen;
	}

	/**
	 * Only pause events are taken as the last daily rest; any other event leaves the previous
	 * values in place.
	 */
	private void SetLtzTRZ(TTBEvent aEvent) {
		if (aEvent.Level == TTBEvent.cEventPause) {
			fDispoZeiten.TRZDaten.LtzRZVorhanden = true;
			fDispoZeiten.TRZDaten.LtzRZBeginn = aEvent.Von;
			fDispoZeiten.TRZDaten.LtzRZEnde = aEvent.Bis;
			fDispoZeiten.TRZDaten.LtzRZDauer = TTBEvent.GetEventDauer(aEvent);
		}
	}

	/**
	 * Publishes the daily rest situation. The required length of the next rest is chosen in this
	 * order: the second split part if the longest rest block allows splitting, else the reduced
	 * rest while reductions remain, else the normal rest. The deadline is derived from the last
	 * rest's end plus the reference span (TRZBezug, or TRZBezugMF for crews).
	 */
	private void SetTRZDaten(TRecBezugszeitraum aBezugszeitraum, TRecSchicht aSchicht) {
		fDispoZeiten.TRZDaten.RZBlockFuerSplitting = aBezugszeitraum.MaxRZ;
		fDispoZeiten.TRZDaten.DauerSeitLtzRZ = TTBEvent.GetDauer(fDispoZeiten.TRZDaten.LtzRZEnde, fEndeZeitpunkt);

		if (fDispoZeiten.TRZDaten.RZBlockFuerSplitting >= fDispoInfos.fUAWerte.Soll.ETRZErsterAbschnitt) {
			fDispoZeiten.TRZDaten.RZSplittingZulaessig = true;
		} else {
			fDispoZeiten.TRZDaten.RZSplittingZulaessig = false;
		}

		if (fDispoZeiten.TRZDaten.RZSplittingZulaessig) {
			fDispoZeiten.TRZDaten.NaechsteRZBis = TTBEvent.GetDauer(fDispoInfos.fUAWerte.Soll.ETRZLetzterAbschnitt,
					fDispoZeiten.TRZDaten.LtzRZEnde + GetTRZBezug(fAktBezugszeitraum.Team));
			fDispoZeiten.TRZDaten.NaechsteRZDauer = fDispoInfos.fUAWerte.Soll.ETRZLetzterAbschnitt;
		} else if (fDispoZeiten.WRZDaten.AnzahlTRZVerkuerzungen < fDispoInfos.fUAWerte.Soll.TRZAnzVerkuerzt) {
			fDispoZeiten.TRZDaten.NaechsteRZBis = TTBEvent.GetDauer(fDispoInfos.fUAWerte.Soll.TRZVerkuerzt,
					fDispoZeiten.TRZDaten.LtzRZEnde + GetTRZBezug(fAktBezugszeitraum.Team));
			fDispoZeiten.TRZDaten.NaechsteRZDauer = fDispoInfos.fUAWerte.Soll.TRZVerkuerzt;
		} else {
			fDispoZeiten.TRZDaten.NaechsteRZBis = TTBEvent.GetDauer(fDispoInfos.fUAWerte.Soll.TRZNormal,
					fDispoZeiten.TRZDaten.LtzRZEnde + GetTRZBezug(fAktBezugszeitraum.Team));
			fDispoZeiten.TRZDaten.NaechsteRZDauer = fDispoInfos.fUAWerte.Soll.TRZNormal;
		}

		// A negative remainder means the deadline for the next daily rest has passed.
		fDispoZeiten.TRZDaten.RestBisNextRZ = TTBEvent.GetDauer(fEndeZeitpunkt, fDispoZeiten.TRZDaten.NaechsteRZBis);
		if (fDispoZeiten.TRZDaten.RestBisNextRZ >= 0) {
			fDispoZeiten.TRZDaten.RZUeberfaellig = false;
		} else {
			fDispoZeiten.TRZDaten.RZUeberfaellig = true;
		}

		fDispoZeiten.TRZDaten.Team = aBezugszeitraum.Team;

		fDispoZeiten.TRZDaten.RZ = aBezugszeitraum.RZ;
		fDispoZeiten.TRZDaten.BZ = aBezugszeitraum.BZ;
		fDispoZeiten.TRZDaten.AZ = aBezugszeitraum.AZ;
		fDispoZeiten.TRZDaten.LZ = aBezugszeitraum.LZ;
		fDispoZeiten.TRZDaten.AZ_LZ = aBezugszeitraum.AZ + aBezugszeitraum.LZ;
		fDispoZeiten.TRZDaten.BZ_AZ_LZ = aBezugszeitraum.BZ + aBezugszeitraum.AZ + aBezugszeitraum.LZ;
		// The current rest comes from the backward scan in GetLtzWRZ, not from this shift's own
		// totals.
		fDispoZeiten.TRZDaten.DauerAktuelleRZ = fDispoZeiten.WRZDaten.DauerAktuelleRZ;
		fDispoZeiten.TRZDaten.DiffAktuellSoll = fDispoZeiten.TRZDaten.DauerAktuelleRZ - fDispoZeiten.TRZDaten.NaechsteRZDauer;

		fDispoZeiten.WRZDaten.RestTRZVerkuerzungen = fDispoInfos.fUAWerte.Soll.TRZAnzVerkuerzt
				- fDispoZeiten.WRZDaten.AnzahlTRZVerkuerzungen;
		fDispoZeiten.WRZDaten.RestTLZVerlaengerungen = fDispoInfos.fUAWerte.Soll.TLZAnzVerl
				- fDispoZeiten.WRZDaten.AnzahlTLZVerlaengerungen;
	}

	/**
	 * The allowed daily driving is TLZVerlaengert while extensions remain, otherwise TLZNormal.
	 * RestLZBereinigt starts equal to RestLZ and can later be lowered by SetWLZDaten and
	 * AbgleichRestZeiten.
	 */
	private void SetTLZDaten(TRecBezugszeitraum aBezugszeitraum, TRecSchicht aSchicht) {
		if (aSchicht.TLZAktiv) {
			fDispoZeiten.TLZDaten.Aktiv = true;
			fDispoZeiten.TLZDaten.Beginn = aSchicht.TLZBeginn;
			fDispoZeiten.TLZDaten.Dauer = aSchicht.TLZ;
		}

		if (fDispoZeiten.WRZDaten.AnzahlTLZVerlaengerungen < fDispoInfos.fUAWerte.Soll.TLZAnzVerl) {
			fDispoZeiten.TLZDaten.LZZulaessig = fDispoInfos.fUAWerte.Soll.TLZVerlaengert;
		} else {
			fDispoZeiten.TLZDaten.LZZulaessig = fDispoInfos.fUAWerte.Soll.TLZNormal;
		}

		fDispoZeiten.TLZDaten.RestLZ = TTBEvent.GetDauer(fDispoZeiten.TLZDaten.Dauer, fDispoZeiten.TLZDaten.LZZulaessig);
		fDispoZeiten.TLZDaten.LZZulang = fDispoZeiten.TLZDaten.RestLZ < 0;
		fDispoZeiten.TLZDaten.RestLZBereinigt = fDispoZeiten.TLZDaten.RestLZ;
		if (fDispoZeiten.TLZDaten.RestLZBereinigt >= 0) {
			fDispoZeiten.TLZDaten.LZBereinigtZulang = false;
		} else {
			fDispoZeiten.TLZDaten.LZBereinigtZulang = true;
		}
	}

	/**
	 * Sums driving since the last Monday 00:00 UTC and since the Monday a week before that, both
	 * up to the reference time. The smaller remainder of the two weekly limits then caps the
	 * adjusted daily remainder, which in turn caps the driving block's adjusted remainder.
	 * Example: 3600 s left for the week and 7200 s left for the day give 3600 s for both.
	 */
	private void SetWLZDaten() {
		TRecLevelSummen wSumme;
		long wMontag;

		fDispoZeiten.WLZDaten.Aktiv = true;

		wMontag = GetLtzMontag();
		wSumme = GetLevelSummen(wMontag, fEndeZeitpunkt);
		// Geladen is set only when a non-pause event overlaps the range; otherwise the driving
		// totals stay 0.
		if (wSumme.Geladen) {
			fDispoZeiten.WLZDaten.LZAktWoche = wSumme.Fahrt.Dauer;
		}

		wMontag = GetVorLtzMontag();
		wSumme = GetLevelSummen(wMontag, fEndeZeitpunkt);
		if (wSumme.Geladen) {
			fDispoZeiten.WLZDaten.LZDoppelwoche = wSumme.Fahrt.Dauer;
		}

		fDispoZeiten.WLZDaten.WLZZulang = fDispoZeiten.WLZDaten.LZAktWoche > fDispoInfos.fUAWerte.Soll.LZWoche;
		fDispoZeiten.WLZDaten.DWLZZulang = fDispoZeiten.WLZDaten.LZDoppelwoche > fDispoInfos.fUAWerte.Soll.LZDoppelwoche;

		fDispoZeiten.WLZDaten.RestLZ = TTBEvent.GetDauer(fDispoZeiten.WLZDaten.LZAktWoche, fDispoInfos.fUAWerte.Soll.LZWoche);
		long wlzDatenRestLZ = TTBEvent.GetDauer(fDispoZeiten.WLZDaten.LZDoppelwoche, fDispoInfos.fUAWerte.Soll.LZDoppelwoche);
		if (wlzDatenRestLZ < fDispoZeiten.WLZDaten.RestLZ) {
			fDispoZeiten.WLZDaten.RestLZ = wlzDatenRestLZ;
		}

		if (fDispoZeiten.WLZDaten.RestLZ < fDispoZeiten.TLZDaten.RestLZBereinigt) {
			fDispoZeiten.TLZDaten.RestLZBereinigt = fDispoZeiten.WLZDaten.RestLZ;
		}

		if (fDispoZeiten.TLZDaten.RestLZBereinigt < fDispoZeiten.LZBDaten.RestLZBereinigt) {
			fDispoZeiten.LZBDaten.RestLZBereinigt = fDispoZeiten.TLZDaten.RestLZBereinigt;
			if (fDispoZeiten.LZBDaten.RestLZBereinigt >= 0) {
				fDispoZeiten.LZBDaten.RestLZBereinigtZulang = false;
			} else {
				fDispoZeiten.LZBDaten.RestLZBereinigtZulang = true;
			}
		}
	}

	/**
	 * Truncates the reference time to 00:00 UTC of its day, then steps back one day at a time
	 * until the day is a Monday. A time on a Monday keeps that day, and a time on a Wednesday goes
	 * back two days.
	 */
	private long GetLtzMontag() {
		long result;
		long temp;

		// vom Tagesbeginn (UTC) tageweise zurück bis zum letzten Montag
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		temp = fEndeZeitpunkt - (fEndeZeitpunkt % cDay);
		c.setTimeInMillis(temp * 1000);
		int dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		while (dayOfWeek != Calendar.MONDAY) {
			temp -= cDay;
			c.setTimeInMillis(temp * 1000);
			dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
		}

		result = temp;

		return result;
	}

	/**
	 * Seven days before the last Monday, so the double-week range covers the previous full week
	 * plus the current one so far.
	 */
	private long GetVorLtzMontag() {
		long result;
		long week = 7 * cDay;

		result = GetLtzMontag() - week;

		return result;
	}

	/**
	 * Prepends a pause so that a full weekly rest always lies before the first event. With an
	 * empty list it adds a pause of WRZNormal that ends at the reference time. Otherwise it adds
	 * one of WRZNormal plus one day ending where the first event starts, unless that event is
	 * already a pause of at least WRZNormal.
	 */
	private void InsertStartEvent() {
		TTBEvent wEvent;

		if (fDispoInfos.fEventListe.size() == 0) {
			fDispoInfos.AddEvent(fEndeZeitpunkt - fDispoInfos.fUAWerte.Soll.WRZNormal, fEndeZeitpunkt, TTBEvent.cEventPause, false, TObjZeitdispositionInfos.TzdspHerkunft_Unknown);
		} else {
			fDispoInfos.RewindList();

			wEvent = fDispoInfos.ReadList();

			if (wEvent != null) {
				if ((wEvent.Level != TTBEvent.cEventPause) || (TTBEvent.GetEventDauer(wEvent) < fDispoInfos.fUAWerte.Soll.WRZNormal)) {
					fDispoInfos.AddEvent(wEvent.Von - fDispoInfos.fUAWerte.Soll.WRZNormal - cDay, wEvent.Von, TTBEvent.cEventPause, false, TObjZeitdispositionInfos.TzdspHerkunft_Unknown);
				}
			} else {
				fDispoInfos.AddEvent(fEndeZeitpunkt - fDispoInfos.fUAWerte.Soll.WRZNormal - cDay, fEndeZeitpunkt, TTBEvent.cEventPause, false, TObjZeitdispositionInfos.TzdspHerkunft_Unknown);
			}
		}
	}

	private long GetDauer(long aDauer) {
		long result;

		result = GetDauer(aDauer, true);

		return result;
	}

	/**
	 * Truncates to whole minutes toward zero and can keep the sign. For example, 125 gives 120 and
	 * -125 gives -120; with aKeepSign false, -125 gives 120.
	 */
	private long GetDauer(long aDauer, boolean aKeepSign) {
		long result;

		result = zCutSeconds(Math.abs(aDauer), aKeepSign);

		if (aKeepSign) {
			if (aDauer < 0 && result > 0) {
				result = -result;
			}
		}

		return result;
	}

	private long zCutSeconds(long aDateTime) {
		long result;

		result = zCutSeconds(aDateTime, false);

		return result;
	}

	/**
	 * Drops the seconds within the minute; with aKeepSign, a negative input has its result
	 * negated.
	 */
	private long zCutSeconds(long aDateTime, boolean aKeepSign) {
		long result;

		result = aDateTime - (aDateTime % 60);

		if (aKeepSign) {
			if (aDateTime < 0) {
				result = -result;
			}
		}

		return result;
	}

	/**
	 * Tracks whether the reference period counts as crewed. A team event marks it as crewed while
	 * the accumulated non-team time is at most GrenzwertTeam. A non-team event longer than
	 * GetMaxTeamUnterbrechung ends crewing at once. A shorter one adds to DauerOhneTeam, and
	 * crewing ends when that total passes GrenzwertTeam.
	 */
	private void CheckMehrfahrerbesatzung(TTBEvent aEvent, TRecBezugszeitraum aBezugszeitraum) {
		if (aBezugszeitraum.Aktiv) {
			if (aEvent.Team) {
				if (aBezugszeitraum.DauerOhneTeam <= fDispoInfos.fUAWerte.Soll.GrenzwertTeam) {
					aBezugszeitraum.Team = true;
				}
			} else {
				long wEventDauer = TTBEvent.GetEventDauer(aEvent);
				if (wEventDauer > fDispoInfos.GetMaxTeamUnterbrechung())
				{
					aBezugszeitraum.Team = false;
				} else {
					aBezugszeitraum.DauerOhneTeam += wEventDauer;
					if (aBezugszeitraum.Team) {
						if (aBezugszeitraum.DauerOhneTeam > fDispoInfos.fUAWerte.Soll.GrenzwertTeam) {
							aBezugszeitraum.Team = false;
						}
					}
				}
			}
		}
	}

	/**
	 * Thins out runs of neighbouring reduced weekly rests. Walking down the list, a reduced entry
	 * is marked for deletion when both it and the entry below it are reduced and both end less
	 * than WRZBezug after the start of the entry being compared against. The comparison then moves
	 * on to the lower entry, so only the lowest-indexed entry of such a run remains.
	 */
	private void WRZAbgleich() {
		TObjWRZ wWRZ_l;
		TObjWRZ wWRZ_vl;
		TObjWRZ wWRZ_vvl;
		int i;
		int j;
		boolean wBreak;

		if (fWRZListe.size() > 0) {
			i = fWRZListe.size() - 1;
			wWRZ_l = fWRZListe.getWRZAtIndex(i);
			while (i > 0) {
				i--;
				wWRZ_vl = fWRZListe.getWRZAtIndex(i);
				wBreak = false;
				while (wWRZ_vl.Verkuerzt) {
					if ((wWRZ_vl.Daten.Ende - wWRZ_l.Daten.Beginn) < fDispoInfos.fUAWerte.Soll.WRZBezug) {
						if (i > 0) {
							if (!wBreak) {
								wWRZ_vvl = fWRZListe.getWRZAtIndex(i - 1);
								if (wWRZ_vvl.Verkuerzt) {
									if ((wWRZ_vvl.Daten.Ende - wWRZ_l.Daten.Beginn) < fDispoInfos.fUAWerte.Soll.WRZBezug) {
										wWRZ_vl.Delete = true;
										wWRZ_vl = wWRZ_vvl;
										i--;
									} else {
										wBreak = true;
									}
								} else {
									wBreak = true;
								}
							} else {
								break;
							}
						} else {
							break;
						}
					} else {
						break;
					}
				}
				// The surviving entry becomes the reference for the next lower index.
				wWRZ_l = wWRZ_vl;
			}

			// Deleting from the highest index down keeps the indices of entries not yet visited
			// unchanged.
			i = fWRZListe.size() - 1;
			for (j = i; j >= 0; j--) {
				wWRZ_vl = fWRZListe.getWRZAtIndex(j);
				if (wWRZ_vl.Delete) {
					fWRZListe.deleteAtIndex(j);
				}
			}
		}
	}

	/**
	 * After thinning and matching, copies the reduced weekly rests that are still unbalanced into
	 * the fixed slots of WRZVerkuerzungen and counts them. Entries beyond the number of slots are
	 * dropped.
	 */
	private void CheckWRZAusgleich() {
		TObjWRZ wWRZ;
		int i;
		int j;

		WRZAbgleich();
		AbgleichWRZVerkuerzungen();
		j = 0;
		for (i = 0; i < fWRZListe.size(); i++) {
			wWRZ = fWRZListe.getWRZAtIndex(i);
			if (wWRZ != null) {
				if (wWRZ.Verkuerzt) {
					if (!wWRZ.Ausgeglichen) {
						if (j < fDispoZeiten.WRZVerkuerzungen.Daten.size()) {
							fDispoZeiten.WRZVerkuerzungen.Daten.set(j, wWRZ.Daten);
							j++;
							fDispoZeiten.WRZVerkuerzungen.Anzahl++;
						}
					}
				}
			}
		}
	}

	/**
	 * Matches each unbalanced reduced weekly rest with unbalanced compensation entries whose
	 * duration is at least the reduction; each reduction uses up one entry.
	 */
	private void AbgleichWRZVerkuerzungen() {
		TObjWRZ wWRZ;
		TObjWRZ wAusgleich;
		int i;
		int j;

		for (i = 0; i < fWRZListe.size(); i++) {
			wWRZ = fWRZListe.getWRZAtIndex(i);
			if (wWRZ != null) {
				if (wWRZ.Verkuerzt && !wWRZ.Ausgeglichen) {
					for (j = 0; j < fWRZAusgleichListe.size(); j++) {
						wAusgleich = fWRZAusgleichListe.getWRZAtIndex(j);
						if (wAusgleich != null && !wAusgleich.Ausgeglichen) {
							// A compensation entry covers the reduction only if it is at least as
							// long, e.g. a 40-minute surplus covers a 30-minute reduction but not
							// a 50-minute one.
							if (wWRZ.Daten.Verkuerzung <= wAusgleich.Daten.Dauer) {
								wWRZ.Ausgeglichen = true;
								wAusgleich.Ausgeglichen = true;
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Registers a weekly rest unless getWRZ finds one for the same start. Rests shorter than
	 * WRZNormal are stored as reduced and unbalanced, with the shortfall and a deadline of their
	 * end plus cWRZAusgleichFrist days. Full rests count as balanced from the start.
	 */
	private void AddWRZ(TTBEvent aEvent) {
		TObjWRZ wWRZ;
		TObjWRZ wWRZ1;

		wWRZ = fWRZListe.getWRZ(aEvent.Von);
		if (wWRZ == null) {
			wWRZ1 = new TObjWRZ();

			wWRZ1.Daten = new TRecWRZ();

			wWRZ1.Daten.Aktiv = true;
			wWRZ1.Daten.Beginn = aEvent.Von;
			wWRZ1.Daten.Ende = aEvent.Bis;
			wWRZ1.Daten.Dauer = GetEventDauer(aEvent);
			if (wWRZ1.Daten.Dauer < fDispoInfos.fUAWerte.Soll.WRZNormal) {
				wWRZ1.Daten.Verkuerzung = GetDauer(fDispoInfos.fUAWerte.Soll.WRZNormal - wWRZ1.Daten.Dauer);
				wWRZ1.Daten.AusgleichBis = aEvent.Bis + cWRZAusgleichFrist * cDay;
				wWRZ1.Verkuerzt = true;
				wWRZ1.Ausgeglichen = false;
			} else {
				wWRZ1.Daten.Verkuerzung = 0;
				wWRZ1.Daten.AusgleichBis = 0;
				wWRZ1.Verkuerzt = false;
				wWRZ1.Ausgeglichen = true;
			}
			wWRZ1.Delete = false;

			fWRZListe.addWRZ(wWRZ1);
		}
	}

	/**
	 * Registers surplus rest time as a compensation entry ending at aEnde. Entries are looked up
	 * by their end, so a second surplus ending at the same moment is not added.
	 */
	private void AddWRZAusgleich(long aEnde, long aDauer) {
		TObjWRZ wWRZ;
		TObjWRZ wWRZ1;

		wWRZ = fWRZAusgleichListe.getWRZ(aEnde);
		if (wWRZ == null) {
			wWRZ1 = new TObjWRZ();

			wWRZ1.Daten.Aktiv = true;
			wWRZ1.Daten.Beginn = aEnde - aDauer;
			wWRZ1.Daten.Ende = aEnde;
			wWRZ1.Daten.Dauer = aDauer;
			wWRZ1.Daten.Verkuerzung = 0;
			wWRZ1.Daten.AusgleichBis = 0;
			wWRZ1.Verkuerzt = false;
			wWRZ1.Ausgeglichen = false;
			wWRZ1.Delete = false;

			fWRZAusgleichListe.addWRZ(wWRZ1);
		}
	}

	private void ClearVerstossliste() {
		fVerstossListe.clear();
	}

	/**
	 * Grades the five result groups one after another, each against its own warning tolerance.
	 * Only the driving block and the daily driving also test their adjusted remainder.
	 */
	private int CheckDispozeiten() {
		int result;

		result = TzdspReturncode_CheckOK;

		result = CheckError(result, fDispoZeiten.LZBDaten.Aktiv, (fDispoZeiten.LZBDaten.RestLZZulang || fDispoZeiten.LZBDaten.RestLZBereinigtZulang),
				true, fDispoZeiten.LZBDaten.RestLZ, fDispoZeiten.LZBDaten.RestLZBereinigt,
				fDispoInfos.fWarningToleranzen.LZB);
		result = CheckError(result, fDispoZeiten.TLZDaten.Aktiv, (fDispoZeiten.TLZDaten.LZZulang || fDispoZeiten.TLZDaten.LZBereinigtZulang),
				true, fDispoZeiten.TLZDaten.RestLZ, fDispoZeiten.TLZDaten.RestLZBereinigt,
				fDispoInfos.fWarningToleranzen.TLZ);
		result = CheckError(result, fDispoZeiten.TRZDaten.LtzRZVorhanden, fDispoZeiten.TRZDaten.RZUeberfaellig,
				false, fDispoZeiten.TRZDaten.RestBisNextRZ, 0, fDispoInfos.fWarningToleranzen.TRZ);
		result = CheckError(result, (fDispoZeiten.WRZDaten.LtzRZEnde > 0), fDispoZeiten.WRZDaten.RZUeberfaellig,
				false, fDispoZeiten.WRZDaten.RestBisNextRZ, 0, fDispoInfos.fWarningToleranzen.WRZ);
		result = CheckError(result, fDispoZeiten.WLZDaten.Aktiv, (fDispoZeiten.WLZDaten.WLZZulang || fDispoZeiten.WLZDaten.DWLZZulang),
				false, fDispoZeiten.WLZDaten.RestLZ, 0, fDispoInfos.fWarningToleranzen.WLZ);

		return result;
	}

	/**
	 * Leaves the result unchanged when the group is inactive or an error is already set. An
	 * exceeded limit gives an error. A remainder at or below the tolerance gives a warning, e.g.
	 * 1800 s left with a 3600 s tolerance.
	 */
	private int CheckError(int aResult, boolean aAktiv, boolean aUeberschreitung, boolean aMitRest2,
						   long aRest1, long aRest2, long aToleranz) {
		int result;

		result = aResult;
		if (aAktiv && result < TzdspReturncode_CheckError) {
			if (aUeberschreitung) {
				result = TzdspReturncode_CheckError;
			} else {
				if (aRest1 <= aToleranz) {
					result = TzdspReturncode_CheckWarning;
				} else {
					if (aMitRest2) {
						if (aRest2 <= aToleranz) {
							result = TzdspReturncode_CheckWarning;
						}
					}
				}
			}
		}

		return result;
	}

	public TObjZeitdispositionInfos getDispoInfos() {
		return fDispoInfos;
	}

	public TRecDispozeiten getDispoZeiten() {
		return fDispoZeiten;
	}

	public int Check() {
		return Check(true);
	}

	/**
	 * Entry point for one evaluation. The status shows the first missing precondition: no info
	 * object, limits not loaded, or no events. Only with events present are the gaps filled,
	 * neighbours merged and the full evaluation run. The violation list is cleared in every case.
	 * aNeuberechnung is accepted but not read here.
	 */
	public int Check(boolean aNeuberechnung) {
		fRC = TzdspReturncode_Unknown;

		ClearVerstossliste();

		if (fDispoInfos != null) {
			if (fDispoInfos.fUAWerte.Geladen) {
				fEndeZeitpunkt = TimeHelper.getCurrentUnixTimeUtc();
				InitWerte();
				if (fDispoInfos.fEventListe.size() > 0) {
					// Both steps work on fDispoInfos.fEventListe itself, so the caller's list is
					// changed. The threshold EncodeTime(0, 1) is 60 s.
					FillEventSpace(fDispoInfos.fEventListe, 0, TimeHelper.EncodeTime(0, cEventMindestDauer));
					Merge(fDispoInfos.fEventListe, TimeHelper.EncodeTime(0, cEventMindestDauer));
					fRC = TzdspReturncode_CheckOK;
					ErmittleDispozeiten();
				} else {
					fRC = TzdspReturncode_NoEvents;
				}
			} else {
				fRC = TzdspReturncode_NoUArt;
			}
		} else {
			fRC = TzdspReturncode_NoDispoInfos;
		}

		return fRC;
	}

	/**
	 * Lowers the adjusted drive remainders so that neither goes past the deadline of the next
	 * daily or weekly rest. Example: 16200 s of block driving left but the daily rest due in 7200
	 * s gives 7200 s. It needs the RestBisNextRZ values from SetTRZDaten and SetWRZDaten, so it
	 * runs after them.
	 */
	public void AbgleichRestZeiten() {
		if (fDispoZeiten.LZBDaten.RestLZBereinigt > fDispoZeiten.TRZDaten.RestBisNextRZ) {
			fDispoZeiten.LZBDaten.RestLZBereinigt = fDispoZeiten.TRZDaten.RestBisNextRZ;
		}

		if (fDispoZeiten.LZBDaten.RestLZBereinigt > fDispoZeiten.WRZDaten.RestBisNextRZ) {
			fDispoZeiten.LZBDaten.RestLZBereinigt = fDispoZeiten.WRZDaten.RestBisNextRZ;
		}

		if (fDispoZeiten.TLZDaten.RestLZBereinigt > fDispoZeiten.TRZDaten.RestBisNextRZ) {
			fDispoZeiten.TLZDaten.RestLZBereinigt = fDispoZeiten.TRZDaten.RestBisNextRZ;
		}

		if (fDispoZeiten.TLZDaten.RestLZBereinigt > fDispoZeiten.WRZDaten.RestBisNextRZ) {
			fDispoZeiten.TLZDaten.RestLZBereinigt = fDispoZeiten.WRZDaten.RestBisNextRZ;
		}

		if (fDispoZeiten.TRZDaten.RestBisNextRZBereinigt > fDispoZeiten.WRZDaten.RestBisNextRZ) {
			fDispoZeiten.TRZDaten.RestBisNextRZBereinigt = fDispoZeiten.WRZDaten.RestBisNextRZ;
		}
	}

	/**
	 * Closes every gap between neighbouring events with level aFillLevel. If the earlier event
	 * already has that level, it is stretched to the next start. Otherwise a new event is inserted
	 * and i is advanced past it. Events that overlap or touch are left alone.
	 */
	private void FillEventSpace(List<TTBEvent> aEventListe, int aFillLevel, long aMergeTime) {
		TTBEvent wCurrent;
		TTBEvent wNext;
		TTBEvent wEvent;

		for (int i = 0; i < aEventListe.size() - 1; i++) {
			wCurrent = aEventListe.get(i);
			wNext = aEventListe.get(i + 1);

			if (wCurrent.Bis < wNext.Von) {
				if (wCurrent.Level == aFillLevel) {
					wCurrent.Bis = wNext.Von;
				} else {
					wEvent = new TTBEvent(wCurrent.Bis, wNext.Von, aFillLevel, false);
					aEventListe.add(i + 1, wEvent);
					i++;
				}
			}
		}
	}

	/**
	 * Joins neighbouring events of equal level when the gap between them is at most aMergeTime; the
	 * merged event takes the later Bis and i stays put so the grown event is compared with its new
	 * neighbour. Example: two driving events 10:00-10:30 and 10:31-11:00 with a 60 s merge time
	 * become 10:00-11:00.
	 */
	private void Merge(List<TTBEvent> aEventListe, long aMergeTime) {
		TTBEvent wCurrent;
		TTBEvent wNext;

		int i = 0;

		while (i < aEventListe.size() - 1) {
			wCurrent = aEventListe.get(i);
			wNext = aEventListe.get(i + 1);

			if ((wCurrent.Level == wNext.Level) && (wNext.Von - wCurrent.Bis <= aMergeTime)) {
				wCurrent.Bis = wNext.Bis;
				aEventListe.remove(i + 1);
			} else {
				i++;
			}
		}
	}

	/**
	 * Time helpers working in whole Unix seconds; the millisecond part is dropped by integer
	 * division.
	 */
	public static class TimeHelper {
		/**
		 * Liefert den aktuellen Unix-Zeitstempel in Sekunden über einen Calendar der Standard-Zeitzone.
		 *
		 * @return aktueller Zeitstempel in Sekunden
		 */
		public static long getCurrentUnixTimeLocal() {
			return Calendar.getInstance().getTimeInMillis() / 1000;
		}


		/**
		 * Liefert den aktuellen Unix-Zeitstempel in Sekunden über einen Calendar der Zeitzone UTC.
		 *
		 * @return aktueller Zeitstempel in Sekunden
		 */
		public static long getCurrentUnixTimeUtc() {
			return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() / 1000;
		}

		public static long EncodeTime(int hours, int minutes) {
			return EncodeTime(hours, minutes, 0);
		}

		/**
		 * Plain seconds arithmetic, e.g. (1, 30, 0) gives 5400; it is used to turn
		 * cEventMindestDauer minutes into a merge gap.
		 */
		public static long EncodeTime(int hours, int minutes, int seconds) {
			return hours * 3600 + minutes * 60 + seconds;
		}
	}
}
