/*
 * Plain data holder for one job record: the Bluetooth device it belongs to, a job id, a mode, four
 * execution times, type and state, a set of transfer options with an activity range, a
 * remote-authorisation flag and a delete mark. Each field has one setter and one getter that store
 * or return it unchanged, with no validation or cross-field checks. Until set, fields keep Java
 * defaults: 0 for numbers, false for flags and null for the device id. Everything an instance
 * holds comes from outside code through the setters.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Data;

public class Job {

	/**
	 * id and jobId are separate longs; setting one never changes the other.
	 */
	private long id;

	private byte bluetoothDeviceType;
	private String bluetoothDeviceId;
	/**
	 * Stored as given; no check ties it to id or to the device fields.
	 */
	private long jobId;

	/**
	 * Mode is stored as a byte but read back through getJobMode as an int. Widening sign-extends,
	 * so a byte of -1 reads as -1, not 255.
	 */
	private byte jobMode;
	/**
	 * Four separate execution-time slots rather than an array; each is set and read on its own,
	 * and an unset slot reads 0.
	 */
	private long jobExecTime1;
	private long jobExecTime2;
	private long jobExecTime3;
	private long jobExecTime4;

	private byte jobType;
	private byte jobState;
	private boolean jobTransferOverview;
	private boolean jobTransferActivities;
	/**
	 * The from and to bounds are independent longs; nothing enforces from <= to or links them to
	 * jobTransferActivities being true.
	 */
	private long jobTransferActivitiesFrom;
	private long jobTransferActivitiesTo;
	private boolean jobTransferEventsAndFaults;
	private boolean jobTransferDetailedSpeed;
	private boolean jobTransferTechnicalData;
	private boolean jobTransferCard;
	/**
	 * Unlike the other transfer options, which are booleans, this one is a byte, so it can hold
	 * more than two values.
	 */
	private byte jobTransferSystemData;
	private boolean jobRemoteAuthorisation;

	/**
	 * Only stored here; setting it deletes nothing by itself.
	 */
	private boolean deleteMark;

	/**
	 * Leaves every field at its default, so callers must set each value they need.
	 */
	public Job() {
	}

	public void setId(long id) {
		this.id = id;
	}
	public long getId() {
		return this.id;
	}

	public void setBluetoothDeviceType(byte bluetoothDeviceType) {
		this.bluetoothDeviceType = bluetoothDeviceType;
	}
	public byte getBluetoothDeviceType() {
		return this.bluetoothDeviceType;
	}

	/**
	 * The reference is stored without a null check, so null is kept and returned as null.
	 */
	public void setBluetoothDeviceId(String bluetoothDeviceId) {
		this.bluetoothDeviceId = bluetoothDeviceId;
	}
	public String getBluetoothDeviceId() {
		return this.bluetoothDeviceId;
	}

	public void setJobId(long jobId) {
		this.jobId = jobId;
	}
	public long getJobId() {
		return this.jobId;
	}

	public void setJobMode(byte jobMode) {
		this.jobMode = jobMode;
	}
	/**
	 * The return type is int although the setter takes a byte, unlike the other byte fields, whose
	 * getters return byte.
	 */
	public int getJobMode() {
		return this.jobMode;
	}

	public void setJobExecTime1(long jobExecTime1) {
		this.jobExecTime1 = jobExecTime1;
	}
	public long getJobExecTime1() {
		return this.jobExecTime1;
	}

	public void setJobExecTime2(long jobExecTime2) {
		this.jobExecTime2 = jobExecTime2;
	}
	public long getJobExecTime2() {
		return this.jobExecTime2;
	}

	public void setJobExecTime3(long jobExecTime3) {
		this.jobExecTime3 = jobExecTime3;
	}
	public long getJobExecTime3() {
		return this.jobExecTime3;
	}

	public void setJobExecTime4(long jobExecTime4) {
		this.jobExecTime4 = jobExecTime4;
	}
	public long getJobExecTime4() {
		return this.jobExecTime4;
	}

	public void setJobType(byte jobType) {
		this.jobType = jobType;
	}
	public byte getJobType() {
		return this.jobType;
	}

	public void setJobState(byte jobState) {
		this.jobState = jobState;
	}
	public byte getJobState() {
		return this.jobState;
	}

	public void setJobTransferOverview(boolean jobTransferOverview) {
		this.jobTransferOverview = jobTransferOverview;
	}
	public boolean getJobTransferOverview() {
		return this.jobTransferOverview;
	}

	public void setJobTransferActivities(boolean jobTransferActivities) {
		this.jobTransferActivities = jobTransferActivities;
	}
	public boolean getJobTransferActivities() {
		return this.jobTransferActivities;
	}

	public void setJobTransferActivitiesFrom(long jobTransferActivitiesFrom) {
		this.jobTransferActivitiesFrom = jobTransferActivitiesFrom;
	}
	public long getJobTransferActivitiesFrom() {
		return this.jobTransferActivitiesFrom;
	}

	public void setJobTransferActivitiesTo(long jobTransferActivitiesTo) {
		this.jobTransferActivitiesTo = jobTransferActivitiesTo;
	}
	public long getJobTransferActivitiesTo() {
		return this.jobTransferActivitiesTo;
	}

	public void setJobTransferEventsAndFaults(boolean jobTransferEventsAndFaults) {
		this.jobTransferEventsAndFaults = jobTransferEventsAndFaults;
	}
	public boolean getJobTransferEventsAndFaults() {
		return this.jobTransferEventsAndFaults;
	}

	public void setJobTransferDetailedSpeed(boolean jobTransferDetailedSpeed) {
		this.jobTransferDetailedSpeed = jobTransferDetailedSpeed;
	}
	public boolean getJobTransferDetailedSpeed() {
		return this.jobTransferDetailedSpeed;
	}

	public void setJobTransferTechnicalData(boolean jobTransferTechnicalData) {
		this.jobTransferTechnicalData = jobTransferTechnicalData;
	}
	public boolean getJobTransferTechnicalData() {
		return this.jobTransferTechnicalData;
	}

	public void setJobTransferCard(boolean jobTransferCard) {
		this.jobTransferCard = jobTransferCard;
	}
	public boolean getJobTransferCard() {
		return this.jobTransferCard;
	}

	public void setJobTransferSystemData(byte jobTransferSystemData) {
		this.jobTransferSystemData = jobTransferSystemData;
	}
	/**
	 * Returned as a byte, so callers comparing it to int constants see sign-extended values.
	 */
	public byte getJobTransferSystemData() {
		return this.jobTransferSystemData;
	}

	public void setJobRemoteAuthorisation(boolean jobRemoteAuthorisation) {
		this.jobRemoteAuthorisation = jobRemoteAuthorisation;
	}
	public boolean getJobRemoteAuthorisation() {
		return this.jobRemoteAuthorisation;
	}

	public void setDeleteMark(boolean deleteMark) {
		this.deleteMark = deleteMark;
	}
	public boolean getDeleteMark() {
		return this.deleteMark;
	}
	
}
