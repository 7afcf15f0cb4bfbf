/*
 * Stand-in for org.opendtacho.DDDQuery (see DDDDataSource): the activities of one day of a card.
 */
package org.opendtacho.DDDQuery.internalData.DataTypes;

import java.util.Vector;

/**
 * Holds one card day: its date as seconds since 1970 UTC and the activity-change vector as given.
 */
public class CardActivityDailyRecord {
	private final TimeReal mActivityRecordDate;
	private final Vector<ActivityChangeInfo> mActivityChangeInfo;

	public CardActivityDailyRecord(long activityRecordDate, Vector<ActivityChangeInfo> activityChangeInfo) {
		mActivityRecordDate = new TimeReal(activityRecordDate);
		mActivityChangeInfo = activityChangeInfo;
	}

	public TimeReal getActivityRecordDate() {
		return mActivityRecordDate;
	}

	public Vector<ActivityChangeInfo> getActivityChangeInfo() {
		return mActivityChangeInfo;
	}

	/** seconds since 1970-01-01 00:00 UTC */
	public static class TimeReal {
		private final long mTimeReal;

		TimeReal(long timeReal) {
			mTimeReal = timeReal;
		}

		public long getTimeReal() {
			return mTimeReal;
		}
	}
}
