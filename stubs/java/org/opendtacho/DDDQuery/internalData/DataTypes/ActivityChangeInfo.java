/*
 * Stand-in for org.opendtacho.DDDQuery (see DDDDataSource): one activity change of a day record,
 * bits 'scpaattttttttttt' (slot, driving status, card status, activity, minutes since 00:00).
 */
package org.opendtacho.DDDQuery.internalData.DataTypes;

public class ActivityChangeInfo {
	private final int mValue;

	public ActivityChangeInfo(int value) {
		mValue = value;
	}

	/** 0 break/rest, 1 availability, 2 work, 3 driving */
	public int getActivity() {
		return (mValue >> 11) & 0x3;
	}

	/** true when driving as a crew */
	public boolean getDrivingStatus() {
		return ((mValue >> 14) & 0x1) != 0;
	}

	/** minutes since 00:00 of the record's day */
	public int getTime() {
		return mValue & 0x7ff;
	}
}
