/*
 * Reads the sample driver card files with DDDDataSource and checks the parts the disposition
 * screen relies on. These are the daily activity records, in order from the oldest day to the
 * newest even when the cyclic buffer wraps; the vehicles used, with empty slots left out; and the
 * refusal of a truncated file or one that is not a card file.
 */
package org.opendtacho.DDDQuery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.opendtacho.DDDQuery.internalData.DataTypes.CardActivityDailyRecord;
import org.opendtacho.DDDQuery.internalData.DataTypes.CardVehicleRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Vector;

/** The card reader's rules the disposition rests on. */
public class DDDDataSourceTest {
	private static DDDDataSource read(byte[] card) {
		// The assert makes a refused file fail here, not as a null getCardData later.
		DDDDataSource ddd = new DDDDataSource();
		ddd.setSrcType((short) 0);
		ddd.setSource(card);
		assertTrue(ddd.processSource());
		return ddd;
	}

	@Test
	public void daysAreWalkedFromTheOldestToTheNewestAcrossTheBufferEnd() throws Exception {
		// the sample card's cyclic buffer starts 30 bytes before its end, so the first record wraps
		DDDDataSource ddd = read(Files.readAllBytes(Path.of("stubs/data/box/card")));
		Vector<CardActivityDailyRecord> days = ddd.getCardData().getEF_Driver_Activity_Data().getCardDriverActivity().getActivityDailyRecords();
		// Eight days, each 86400 seconds after the previous one, so the wrapped first record is
		// read in full and no day is lost or doubled.
		assertEquals(8, days.size());
		for (int i = 0; i < days.size(); i++) {
			assertEquals(1796947200L + i * 86400L, days.get(i).getActivityRecordDate().getTimeReal()); // 11.12.2026 + i
		}
		// The first day holds six activity changes. The second has activity 3 at time 360 and no
		// driving status, while the same entry on card2 has it set.
		assertEquals(6, days.get(0).getActivityChangeInfo().size());
		assertEquals(3, days.get(0).getActivityChangeInfo().get(1).getActivity());
		assertEquals(360, days.get(0).getActivityChangeInfo().get(1).getTime());
		assertFalse(days.get(0).getActivityChangeInfo().get(1).getDrivingStatus());
		assertTrue(read(Files.readAllBytes(Path.of("stubs/data/card2"))).getCardData().getEF_Driver_Activity_Data()
				.getCardDriverActivity().getActivityDailyRecords().get(0).getActivityChangeInfo().get(1).getDrivingStatus());
	}

	@Test
	public void vehiclesRunFromTheOldestToTheNewestRecordSkippingUnusedOnes() throws Exception {
		DDDDataSource ddd = read(Files.readAllBytes(Path.of("stubs/data/box/card")));
		Vector<CardVehicleRecord> vehicles = ddd.getCardData().getEF_Vehicles_Used().getCardVehiclesUsed().getCardVehicleRecords();
		// Three used vehicles, the oldest at index 0 and the newest at index 2; unused slots are
		// not counted.
		assertEquals(3, vehicles.size());
		assertEquals("B-XY 123", vehicles.get(0).getVehicleRegistration().getVehicleRegistrationNumber().getVehicleRegNumberString().trim());
		assertEquals("M-AB 4711", vehicles.get(2).getVehicleRegistration().getVehicleRegistrationNumber().getVehicleRegNumberString().trim());
	}

	@Test
	public void aFileThatIsNotAWholeCardFileIsRefused() throws Exception {
		byte[] card = Files.readAllBytes(Path.of("stubs/data/box/card"));
		DDDDataSource ddd = new DDDDataSource();
		ddd.setSrcType((short) 0);
		// Dropping the last 10 bytes must make the whole file fail, not yield a partial read.
		ddd.setSource(Arrays.copyOf(card, card.length - 10));
		assertFalse(ddd.processSource());
		// The same reader object is reused, and the box's overview file must be refused too.
		ddd.setSource(Files.readAllBytes(Path.of("stubs/data/box/01_overview")));
		assertFalse(ddd.processSource());
	}
}
