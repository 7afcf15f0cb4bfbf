package de.eltavik.App.ZAARC.RemoteDownload.Disposition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The rules behind the disposition screen, on histories of whole minutes that end now.
 */
public class TObjZeitdispositionTest {
	private static final int H = 60;

	/** Checks events given as level and minutes, one after the other, the last ending now. */
	private static TObjZeitdisposition check(int... levelsAndMinutes) {
		long von = TObjZeitdisposition.TimeHelper.getCurrentUnixTimeUtc() / 60 * 60;
		for (int i = 1; i < levelsAndMinutes.length; i += 2) von -= levelsAndMinutes[i] * 60L;
		TObjZeitdispositionInfos infos = new TObjZeitdispositionInfos();
		for (int i = 0; i < levelsAndMinutes.length; i += 2) {
			infos.AddEvent(von, von + levelsAndMinutes[i + 1] * 60L, levelsAndMinutes[i], false, 1);
			von += levelsAndMinutes[i + 1] * 60L;
		}
		TObjZeitdisposition disposition = new TObjZeitdisposition(infos);
		disposition.Check();
		return disposition;
	}

	private static int violations(TObjZeitdisposition disposition, int kennung) {
		List<TRecVerstoss> list = ReflectionHelpers.getField(ReflectionHelpers.getField(disposition, "fVerstossListe"), "internalList");
		return (int) list.stream().filter(verstoss -> verstoss.Kennung == kennung).count();
	}

	@Test
	public void aReducedWeeklyRestIsListedUntilALongerDailyRestMakesItUp() {
		// a weekly rest of 44 h (1 h short), a shift, a daily rest of just 11 h, 2 h driving
		TRecDispozeiten reduced = check(0, 44 * H, 3, 4 * H, 0, 11 * H, 3, 2 * H).getDispoZeiten();
		assertEquals(1, reduced.WRZVerkuerzungen.Anzahl);
		TRecWRZ verkuerzung = reduced.WRZVerkuerzungen.Daten.get(0);
		assertEquals(60 * 60, verkuerzung.Verkuerzung);
		assertEquals(verkuerzung.Ende + 21 * TObjZeitdisposition.cDay, verkuerzung.AusgleichBis);
		assertEquals(reduced.WRZDaten.LtzRZEnde + 21 * TObjZeitdisposition.cDay, reduced.WRZDaten.LtzRZAusgleichBis);

		// a daily rest of 12 h makes up the hour, also when checked again
		TObjZeitdisposition madeUp = check(0, 44 * H, 3, 4 * H, 0, 12 * H, 3, 2 * H);
		assertEquals(0, madeUp.getDispoZeiten().WRZVerkuerzungen.Anzahl);
		madeUp.Check();
		assertEquals(0, madeUp.getDispoZeiten().WRZVerkuerzungen.Anzahl);

		// no weekly rest in the history: none is overdue
		TObjZeitdisposition none = check(3, 2 * H, 0, 11 * H, 3, 2 * H);
		assertFalse(none.getDispoZeiten().WRZDaten.RZUeberfaellig);
		assertEquals(0, violations(none, TObjZeitdisposition.cVS_WRZUeberfaellig));
	}

	@Test
	public void aThirdExtensionAndAFourthReducedDailyRestAreViolationsAndASplitRestSetsTheNext() {
		// after a weekly rest four shifts of 9.5 h driving, each ended by a reduced daily rest of
		// 10 h; then 2 h driving, a first split part of 3 h, 1 h driving and 1 h rest so far
		TObjZeitdisposition disposition = check(0, 45 * H, 3, 570, 0, 10 * H, 3, 570, 0, 10 * H, 3, 570, 0, 10 * H,
				3, 570, 0, 10 * H, 3, 2 * H, 0, 3 * H, 3, H, 0, H);
		assertEquals(2, violations(disposition, TObjZeitdisposition.cVS_TLZZuGross));
		assertEquals(1, violations(disposition, TObjZeitdisposition.cVS_TRZBlock));

		TRecTRZDaten trz = disposition.getDispoZeiten().TRZDaten;
		assertTrue(trz.RZSplittingZulaessig);
		assertEquals(9 * 60 * 60, trz.NaechsteRZDauer);
		assertEquals(60 * 60, trz.DauerAktuelleRZ);
	}
}
