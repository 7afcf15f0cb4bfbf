/*
 * Stand-in for org.opendtacho.DDDQuery (see DDDDataSource): one vehicle a card was used in.
 */
package org.opendtacho.DDDQuery.internalData.DataTypes;

/**
 * Wraps one registration string in two nested holders, reached through
 * getVehicleRegistration().getVehicleRegistrationNumber().getVehicleRegNumberString().
 */
public class CardVehicleRecord {
	private final VehicleRegistrationIdentification mVehicleRegistration;

	public CardVehicleRecord(String vehicleRegNumber) {
		mVehicleRegistration = new VehicleRegistrationIdentification(vehicleRegNumber);
	}

	public VehicleRegistrationIdentification getVehicleRegistration() {
		return mVehicleRegistration;
	}

	public static class VehicleRegistrationIdentification {
		private final VehicleRegistrationNumber mVehicleRegistrationNumber;

		VehicleRegistrationIdentification(String vehicleRegNumber) {
			mVehicleRegistrationNumber = new VehicleRegistrationNumber(vehicleRegNumber);
		}

		public VehicleRegistrationNumber getVehicleRegistrationNumber() {
			return mVehicleRegistrationNumber;
		}
	}

	public static class VehicleRegistrationNumber {
		private final String mVehicleRegNumberString;

		VehicleRegistrationNumber(String vehicleRegNumberString) {
			mVehicleRegNumberString = vehicleRegNumberString;
		}

		public String getVehicleRegNumberString() {
			return mVehicleRegNumberString;
		}
	}
}
