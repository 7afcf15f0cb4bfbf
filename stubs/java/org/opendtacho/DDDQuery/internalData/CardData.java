/*
 * Stand-in for org.opendtacho.DDDQuery (see DDDDataSource): the elementary files of a driver card
 * that DispositionActivity reads, with the getters it calls.
 */
package org.opendtacho.DDDQuery.internalData;

import org.opendtacho.DDDQuery.internalData.DataTypes.ActivityChangeInfo;
import org.opendtacho.DDDQuery.internalData.DataTypes.CardActivityDailyRecord;
import org.opendtacho.DDDQuery.internalData.DataTypes.CardVehicleRecord;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class CardData {
	private final EF_Identification mIdentification = new EF_Identification();
	private final EF_Driver_Activity_Data mDriverActivityData = new EF_Driver_Activity_Data();
	private final EF_Vehicles_Used mVehiclesUsed = new EF_Vehicles_Used();

	public EF_Identification getEF_Identification() {
		return mIdentification;
	}

	public EF_Driver_Activity_Data getEF_Driver_Activity_Data() {
		return mDriverActivityData;
	}

	public EF_Vehicles_Used getEF_Vehicles_Used() {
		return mVehiclesUsed;
	}

	public static int u16(byte[] buffer, int position) {
		return ((buffer[position] & 0xff) << 8) | (buffer[position + 1] & 0xff);
	}

	public static long u32(byte[] buffer, int position) {
		return ((long) u16(buffer, position) << 16) | u16(buffer, position + 2);
	}

	public static String text(byte[] buffer, int position, int length) {
		return new String(buffer, position, length, StandardCharsets.ISO_8859_1);
	}

	/** Name: code page (1) and 35 characters */
	public static class Name {
		private final String mName;

		Name(String name) {
			mName = name;
		}

		public String getNameString() {
			return mName;
		}
	}

	public static class EF_Identification {
		private final CardIdentification mCardIdentification = new CardIdentification();
		private final DriverCardHolderIdentification mDriverCardHolderIdentification = new DriverCardHolderIdentification();

		public CardIdentification getCardIdentification() {
			return mCardIdentification;
		}

		public DriverCardHolderIdentification getDriverCardHolderIdentification() {
			return mDriverCardHolderIdentification;
		}

		/**
		 * CardIdentification (65 bytes: member state, card number at 1, authority, dates), then
		 * DriverCardHolderIdentification (surname at 65, first names at 101, birth date, language).
		 */
		public boolean read(byte[] buffer, int position, int length) {
			if (length < 143) return false;
			mCardIdentification.mCardNumber = new CardNumber(text(buffer, position + 1, 14));
			mDriverCardHolderIdentification.mCardHolderName = new CardHolderName(new Name(text(buffer, position + 66, 35)), new Name(text(buffer, position + 102, 35)));
			return true;
		}
	}

	public static class CardIdentification {
		private CardNumber mCardNumber;

		public CardNumber getCardNumber() {
			return mCardNumber;
		}
	}

	public static class CardNumber {
		private final String mDriverIdentification;

		CardNumber(String driverIdentification) {
			mDriverIdentification = driverIdentification;
		}

		public String getDriverIdentification() {
			return mDriverIdentification;
		}
	}

	public static class DriverCardHolderIdentification {
		private CardHolderName mCardHolderName;

		public CardHolderName getCardHolderName() {
			return mCardHolderName;
		}
	}

	public static class CardHolderName {
		private final Name mHolderSurname;
		private final Name mHolderFirstNames;

		CardHolderName(Name holderSurname, Name holderFirstNames) {
			mHolderSurname = holderSurname;
			mHolderFirstNames = holderFirstNames;
		}

		public Name getHolderSurname() {
			return mHolderSurname;
		}

		public Name getHolderFirstNames() {
			return mHolderFirstNames;
		}
	}

	public static class EF_Driver_Activity_Data {
		private final CardDriverActivity mCardDriverActivity = new CardDriverActivity();

		public CardDriverActivity getCardDriverActivity() {
			return mCardDriverActivity;
		}
	}

	public static class CardDriverActivity {
		private final Vector<CardActivityDailyRecord> mActivityDailyRecords = new Vector<>();

		public Vector<CardActivityDailyRecord> getActivityDailyRecords() {
			return mActivityDailyRecords;
		}

		/**
		 * Pointer to the oldest day record (2), to the newest (2), then the cyclic buffer of daily
		 * records, walked from the oldest to the newest; a record may wrap around the buffer's end.
		 */
		public void read(byte[] buffer, int position, int length) {
			int size = length - 4;
			if (size < 12) return;
			byte[] cyclic = new byte[size];
			System.arraycopy(buffer, position + 4, cyclic, 0, size);
			int oldest = u16(buffer, position);
			int newest = u16(buffer, position + 2);
			if (oldest >= size || newest >= size) return;

			int record = oldest;
			for (int count = 0; count <= size / 12; count++) {
				byte[] header = new byte[12];
				for (int i = 0; i < header.length; i++) header[i] = cyclic[(record + i) % size];
				int recordLength = u16(header, 2);
				if (recordLength < 12 || recordLength > size) return;

				Vector<ActivityChangeInfo> activityChangeInfos = new Vector<>();
				for (int i = 12; i + 1 < recordLength; i += 2) {
					int value = ((cyclic[(record + i) % size] & 0xff) << 8) | (cyclic[(record + i + 1) % size] & 0xff);
					activityChangeInfos.add(new ActivityChangeInfo(value));
				}
				mActivityDailyRecords.add(new CardActivityDailyRecord(u32(header, 4), activityChangeInfos));

				if (record == newest) return;
				record = (record + recordLength) % size;
			}
		}
	}

	public static class EF_Vehicles_Used {
		private final CardVehiclesUsed mCardVehiclesUsed = new CardVehiclesUsed();

		public CardVehiclesUsed getCardVehiclesUsed() {
			return mCardVehiclesUsed;
		}
	}

	public static class CardVehiclesUsed {
		private static final int RECORD_LENGTH = 31;

		private final Vector<CardVehicleRecord> mCardVehicleRecords = new Vector<>();

		public Vector<CardVehicleRecord> getCardVehicleRecords() {
			return mCardVehicleRecords;
		}

		/**
		 * Pointer to the newest record (2), then the cyclic array of 31-byte vehicle records, kept
		 * from the oldest to the newest; unused records (no first use) are left out.
		 */
		public void read(byte[] buffer, int position, int length) {
			int count = (length - 2) / RECORD_LENGTH;
			if (count <= 0) return;
			int newest = u16(buffer, position);
			for (int i = 1; i <= count; i++) {
				int record = position + 2 + ((newest + i) % count) * RECORD_LENGTH;
				if (u32(buffer, record + 6) != 0) {
					mCardVehicleRecords.add(new CardVehicleRecord(text(buffer, record + 16, 13)));
				}
			}
		}
	}
}
