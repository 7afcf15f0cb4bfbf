/*
 * Creates, upgrades and opens the app's SQLite database, and reads and writes the dates table
 * directly. SQLiteOpenHelper calls onCreate when no database file exists and onUpgrade when the
 * stored version is lower than the one passed here. Both run the same private table builders, so a
 * new install and an upgraded one end up with the same tables. The nested classes hold the table
 * and column names that these builders and SynchronisationsDataSource share, so each schema name
 * is spelled in one place. The dates methods use hard-coded names instead, and each one opens the
 * database, runs one statement and closes it again.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SQLiteHelper extends SQLiteOpenHelper
{
	/**
	 * File name handed to SQLiteOpenHelper; changing it opens a different, empty database rather
	 * than renaming the existing one.
	 */
	private static final String SQLITE_DATABASE_NAME = "RemoteDownload";

	// remember to adjust onUpgrade(...) when changing the version
	private static final int SQLITE_DATABASE_VERSION = 2;

	/**
	 * Number and name compare without case, so a lookup for "ab12" also matches a row stored as
	 * "AB12". The id has no AUTOINCREMENT, so SQLite may reuse the id of a deleted highest row.
	 */
	private static final String DATES_TABLE_CREATE_QUERY = "CREATE TABLE dates (id INTEGER PRIMARY KEY, number TEXT NOT NULL COLLATE NOCASE, name TEXT NOT NULL COLLATE NOCASE, type INTEGER NOT NULL, last_download INTEGER NOT NULL)";
	private static final String DATES_TABLE_NAME = "dates";

	/**
	 * Nothing in this class creates devices or vehicles; these names serve only to remove those
	 * tables when upgrading from version 1.
	 */
	private static final String DEVICES_TABLE_DROP_QUERY = "DROP TABLE IF EXISTS devices";
	private static final String DEVICES_TABLE_NAME = "devices";

	private static final String VEHICLES_TABLE_DROP_QUERY = "DROP TABLE IF EXISTS vehicles";
	private static final String VEHICLES_TABLE_NAME = "vehicles";

	public SQLiteHelper(Context context)
	{
		// A null cursor factory gives the default cursor type; the database is not opened here but
		// on the first getReadableDatabase or getWritableDatabase call.
		super(context, SQLITE_DATABASE_NAME, null, SQLITE_DATABASE_VERSION);
	}

	/**
	 * Names for the jobs table; the unique index built from them allows each (device type, device
	 * id, job id) triple only once.
	 */
	public static final class TABLE_JOBS
	{
		public static final String TABLE_NAME = "jobs";

		public static final String UNIQUE_INDEX = "uniqueIndexJobs";


		public static final String COLUMN_ID = "_id";

		public static final String COLUMN_BLUETOOTH_DEVICE_TYPE = "bluetoothDeviceType";
		public static final String COLUMN_BLUETOOTH_DEVICE_ID = "bluetoothDeviceId";
		public static final String COLUMN_JOB_ID = "jobId";

		public static final String COLUMN_JOB_MODE = "jobMode";

		public static final String COLUMN_JOB_EXEC_TIME_1 = "jobExecTime1";
		public static final String COLUMN_JOB_EXEC_TIME_2 = "jobExecTime2";
		public static final String COLUMN_JOB_EXEC_TIME_3 = "jobExecTime3";
		public static final String COLUMN_JOB_EXEC_TIME_4 = "jobExecTime4";

		public static final String COLUMN_JOB_TYPE = "jobType";
		public static final String COLUMN_JOB_STATE = "jobState";

		public static final String COLUMN_JOB_TRANSFER_OVERVIEW = "jobTransferOverview";
		public static final String COLUMN_JOB_TRANSFER_ACTIVITIES = "jobTransferActivities";
		public static final String COLUMN_JOB_TRANSFER_ACTIVITIES_FROM = "jobTransferActivitiesFrom";
		public static final String COLUMN_JOB_TRANSFER_ACTIVITIES_TO = "jobTransferActivitiesTo";
		public static final String COLUMN_JOB_TRANSFER_EVENTS_AND_FAULTS = "jobTransferEventsAndFaults";
		public static final String COLUMN_JOB_TRANSFER_DETAILED_SPEED = "jobTransferDetailedSpeed";
		public static final String COLUMN_JOB_TRANSFER_TECHNICAL_DATA = "jobTransferTechnicalData";
		public static final String COLUMN_JOB_TRANSFER_CARD = "jobTransferCard";
		public static final String COLUMN_JOB_TRANSFER_SYSTEM_DATA = "jobTransferSystemData";
		public static final String COLUMN_JOB_REMOTE_AUTHORISATION = "jobRemoteAuthorisation";

		public static final String COLUMN_DELETE_MARK = "deleteMark";
	}

	/**
	 * Names for the synchronisations table; its unique index limits it to one row per (device
	 * type, device id) pair, which SynchronisationsDataSource reads back by that pair.
	 */
	public static final class TABLE_SYNCHRONISATIONS
	{
		public static final String TABLE_NAME = "synchronisations";

		public static final String UNIQUE_INDEX = "uniqueIndexSynchronisations";


		public static final String COLUMN_ID = "_id";

		public static final String COLUMN_BLUETOOTH_DEVICE_TYPE = "bluetoothDeviceType";
		public static final String COLUMN_BLUETOOTH_DEVICE_ID = "bluetoothDeviceId";

		public static final String COLUMN_TIMESTAMP = "timestamp";
	}

	/**
	 * Like the synchronisations table, this one is limited by its unique index to one row per
	 * (device type, device id) pair.
	 */
	public static final class TABLE_CLIENT_PARAMETERS
	{
		public static final String TABLE_NAME = "clientParameters";

		public static final String UNIQUE_INDEX = "uniqueIndexClientParameters";


		public static final String COLUMN_ID = "_id";

		public static final String COLUMN_BLUETOOTH_DEVICE_TYPE = "bluetoothDeviceType";
		public static final String COLUMN_BLUETOOTH_DEVICE_ID = "bluetoothDeviceId";

		public static final String COLUMN_NAME = "name";
		public static final String COLUMN_MODE = "mode";
		public static final String COLUMN_ADDRESS = "address";
		public static final String COLUMN_PORT = "port";
	}

	/**
	 * No unique index is built for this table, so one device may have any number of log messages.
	 */
	public static final class TABLE_LOG_MESSAGES
	{
		public static final String TABLE_NAME = "logMessages";

		public static final String COLUMN_ID = "_id";

		public static final String COLUMN_BLUETOOTH_DEVICE_TYPE = "bluetoothDeviceType";
		public static final String COLUMN_BLUETOOTH_DEVICE_ID = "bluetoothDeviceId";

		public static final String COLUMN_LOG_MESSAGE_TYPE = "logMsgType";
	}

	public static final class TABLE_LOG_MESSAGE_FIELDS
	{
		public static final String TABLE_NAME = "logMessageFields";

		public static final String COLUMN_ID = "_id";

		public static final String COLUMN_LOG_MESSAGE_FIELD_TYPE = "logMsgFieldType";
		public static final String COLUMN_LOG_MESSAGE_FIELD_VALUE = "logMsgFieldValue";

		/**
		 * Holds a log message id as a plain integer with no foreign key or index, so SQLite does
		 * not check that the message exists and does not remove fields when a message goes.
		 */
		public static final String COLUMN_LOG_MESSAGE_ID = "logMsgId";
	}

	@Override
	public void onCreate(SQLiteDatabase database)
	{
		// SQLiteOpenHelper runs this inside a transaction, so if any statement throws, nothing is
		// kept and the version is not recorded.
		database.execSQL(DATES_TABLE_CREATE_QUERY);

		createJobsTable(database);
		createSynchronisationsTable(database);
		createClientParametersTable(database);
		createLogMessagesTable(database);
		createLogMessageFieldsTable(database);
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
	{
		// Going from 1 to 2 removes the devices and vehicles tables; the dates table and its rows
		// are left as they are.
		if ((oldVersion == 1) && (newVersion == 2))
		{
			database.execSQL(DEVICES_TABLE_DROP_QUERY);
			database.execSQL(VEHICLES_TABLE_DROP_QUERY);
		}

		// Runs for every version pair, not just 1 to 2. Each builder issues a plain CREATE TABLE
		// without IF NOT EXISTS, so it needs these five tables to be absent from the old database.
		createJobsTable(database);
		createSynchronisationsTable(database);
		createClientParametersTable(database);
		createLogMessagesTable(database);
		createLogMessageFieldsTable(database);
	}

	/**
	 * Every column is NOT NULL with no default, so an insert must supply all twenty-one non-id
	 * columns. AUTOINCREMENT keeps SQLite from reusing ids of deleted rows.
	 */
	private void createJobsTable(SQLiteDatabase database)
	{
		String tableCreateQuery = "CREATE TABLE " + TABLE_JOBS.TABLE_NAME + " (" +
				TABLE_JOBS.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				TABLE_JOBS.COLUMN_BLUETOOTH_DEVICE_TYPE + " INTEGER NOT NULL, " +
				TABLE_JOBS.COLUMN_BLUETOOTH_DEVICE_ID + " TEXT NOT NULL, " +
				TABLE_JOBS.COLUMN_JOB_ID + " INTEGER NOT NULL, " +
				TABLE_JOBS.COLUMN_JOB_MODE + " INTEGER NOT NULL, " +
				TABLE_JOBS.COLUMN_JOB_EXEC_TIME_1 + " INTEGER NOT NULL, " +
				TABLE_JOBS.COLUMN_JOB_EXEC_TIME_2 + " INTEGER NOT NULL, " +
				TABLE_JOBS.COLUMN_JOB_EXEC_TIME_3 + " INTEGER NOT NULL, " +
				TABLE_JOBS.COLUMN_JOB_EXEC_TIME_4 + " INTEGER NOT NULL, " +
				TABLE_JOBS.COLUMN_JOB_TYPE + " INTEGER NOT NULL, " +
				TABLE_JOBS.COLUMN_JOB_STATE + " INTEGER NOT NULL, " +
				TABLE_JOBS.COLUMN_JOB_TRANSFER_OVERVIEW + " INTEGER NOT NULL, " +
				TABLE_JOBS.COLUMN_JOB_TRANSFER_ACTIVITIES + " INTEGER NOT NULL, " +
				TABLE_JOBS.COLUMN_JOB_TRANSFER_ACTIVITIES_FROM + " INTEGER NOT NULL, " +
				TABLE_JOBS.COLUMN_JOB_TRANSFER_ACTIVITIES_TO + " INTEGER NOT NULL, " +
				TABLE_JOBS.COLUMN_JOB_TRANSFER_EVENTS_AND_FAULTS + " INTEGER NOT NULL, " +
				TABLE_JOBS.COLUMN_JOB_TRANSFER_DETAILED_SPEED + " INTEGER NOT NULL, " +
				TABLE_JOBS.COLUMN_JOB_TRANSFER_TECHNICAL_DATA + " INTEGER NOT NULL, " +
				TABLE_JOBS.COLUMN_JOB_TRANSFER_CARD + " INTEGER NOT NULL, " +
				TABLE_JOBS.COLUMN_JOB_TRANSFER_SYSTEM_DATA + " INTEGER NOT NULL, " +
				TABLE_JOBS.COLUMN_JOB_REMOTE_AUTHORISATION + " INTEGER NOT NULL, " +
				TABLE_JOBS.COLUMN_DELETE_MARK + " INTEGER NOT NULL" +
				");";

		database.execSQL(tableCreateQuery);

		// The index names the table, so it must be created after the CREATE TABLE above; a second
		// insert of the same device type, device id and job id then fails.
		String indexCreateQuery = "CREATE UNIQUE INDEX " + TABLE_JOBS.UNIQUE_INDEX + " ON " + TABLE_JOBS.TABLE_NAME +
				"(" + TABLE_JOBS.COLUMN_BLUETOOTH_DEVICE_TYPE +
				", " + TABLE_JOBS.COLUMN_BLUETOOTH_DEVICE_ID +
				", " + TABLE_JOBS.COLUMN_JOB_ID + ");";

		database.execSQL(indexCreateQuery);
	}

	private void createSynchronisationsTable(SQLiteDatabase database)
	{
		String tableCreateQuery = "CREATE TABLE " + TABLE_SYNCHRONISATIONS.TABLE_NAME + " (" +
				TABLE_SYNCHRONISATIONS.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				TABLE_SYNCHRONISATIONS.COLUMN_BLUETOOTH_DEVICE_TYPE + " INTEGER NOT NULL, " +
				TABLE_SYNCHRONISATIONS.COLUMN_BLUETOOTH_DEVICE_ID + " TEXT NOT NULL, " +
				TABLE_SYNCHRONISATIONS.COLUMN_TIMESTAMP + " INTEGER NOT NULL" +
				");";

		database.execSQL(tableCreateQuery);

		// A second row for the same device type and id is rejected; SynchronisationsDataSource's
		// lookup by that pair relies on finding at most one row.
		String indexCreateQuery = "CREATE UNIQUE INDEX " + TABLE_SYNCHRONISATIONS.UNIQUE_INDEX + " ON " + TABLE_SYNCHRONISATIONS.TABLE_NAME +
				"(" + TABLE_SYNCHRONISATIONS.COLUMN_BLUETOOTH_DEVICE_TYPE +
				", " + TABLE_SYNCHRONISATIONS.COLUMN_BLUETOOTH_DEVICE_ID + ");";

		database.execSQL(indexCreateQuery);
	}

	private void createClientParametersTable(SQLiteDatabase database)
	{
		String tableCreateQuery = "CREATE TABLE " + TABLE_CLIENT_PARAMETERS.TABLE_NAME + " (" +
				TABLE_CLIENT_PARAMETERS.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				TABLE_CLIENT_PARAMETERS.COLUMN_BLUETOOTH_DEVICE_TYPE + " INTEGER NOT NULL, " +
				TABLE_CLIENT_PARAMETERS.COLUMN_BLUETOOTH_DEVICE_ID + " TEXT NOT NULL, " +
				TABLE_CLIENT_PARAMETERS.COLUMN_NAME + " TEXT NOT NULL, " +
				TABLE_CLIENT_PARAMETERS.COLUMN_MODE + " INTEGER NOT NULL, " +
				TABLE_CLIENT_PARAMETERS.COLUMN_ADDRESS + " TEXT NOT NULL, " +
				TABLE_CLIENT_PARAMETERS.COLUMN_PORT + " INTEGER NOT NULL" +
				");";

		database.execSQL(tableCreateQuery);

		String indexCreateQuery = "CREATE UNIQUE INDEX " + TABLE_CLIENT_PARAMETERS.UNIQUE_INDEX + " ON " + TABLE_CLIENT_PARAMETERS.TABLE_NAME +
				"(" + TABLE_CLIENT_PARAMETERS.COLUMN_BLUETOOTH_DEVICE_TYPE +
				", " + TABLE_CLIENT_PARAMETERS.COLUMN_BLUETOOTH_DEVICE_ID + ");";

		database.execSQL(indexCreateQuery);
	}

	private void createLogMessagesTable(SQLiteDatabase database)
	{
		String tableCreateQuery = "CREATE TABLE " + TABLE_LOG_MESSAGES.TABLE_NAME + " (" +
				TABLE_LOG_MESSAGES.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				TABLE_LOG_MESSAGES.COLUMN_BLUETOOTH_DEVICE_TYPE + " INTEGER NOT NULL, " +
				TABLE_LOG_MESSAGES.COLUMN_BLUETOOTH_DEVICE_ID + " TEXT NOT NULL, " +
				TABLE_LOG_MESSAGES.COLUMN_LOG_MESSAGE_TYPE + " INTEGER NOT NULL" +
				");";

		database.execSQL(tableCreateQuery);
	}

	private void createLogMessageFieldsTable(SQLiteDatabase database)
	{
		String tableCreateQuery = "CREATE TABLE " + TABLE_LOG_MESSAGE_FIELDS.TABLE_NAME + " (" +
				TABLE_LOG_MESSAGE_FIELDS.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				TABLE_LOG_MESSAGE_FIELDS.COLUMN_LOG_MESSAGE_FIELD_TYPE + " INTEGER NOT NULL, " +
				TABLE_LOG_MESSAGE_FIELDS.COLUMN_LOG_MESSAGE_FIELD_VALUE + " TEXT NOT NULL, " +
				TABLE_LOG_MESSAGE_FIELDS.COLUMN_LOG_MESSAGE_ID + " INTEGER NOT NULL" +
				");";

		database.execSQL(tableCreateQuery);
	}

	/**
	 * The object's own id is not written, so SQLite assigns a fresh one, and the caller's object
	 * keeps its old id because the row id that insert returns is dropped.
	 */
	public void addDownloadDate(DownloadDate downloadDate)
	{
		SQLiteDatabase database = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("number", downloadDate.getNumber());
		values.put("name", downloadDate.getName());
		values.put("type", downloadDate.getType());
		values.put("last_download", downloadDate.getLastDownload());

		database.insert(DATES_TABLE_NAME, null, values);
		database.close();
	}

	/**
	 * Returns null when no row has this id. Each column is read as a string and parsed, so type
	 * and last_download must fit in an int or parseInt throws NumberFormatException.
	 */
	public DownloadDate getDownloadDate(int id)
	{
		SQLiteDatabase database = this.getReadableDatabase();

		Cursor cursor = database.query(DATES_TABLE_NAME, new String[] { "id", "number", "name", "type", "last_download" }, "id=?",
				new String[] { String.valueOf(id) }, null, null, null, null);

		DownloadDate downloadDate = null;

		if ((cursor != null) && (cursor.moveToFirst()))
		{
			// Arguments follow the projection order: id, number, name, type, last_download.
			downloadDate = new DownloadDate(Integer.parseInt(cursor.getString(0)), cursor.getString(1), cursor.getString(2),
					Integer.parseInt(cursor.getString(3)), Integer.parseInt(cursor.getString(4)));
		}

		cursor.close();
		database.close();

		return downloadDate;
	}

	/**
	 * Matches under the column's NOCASE collation. If several rows match, only the first one the
	 * cursor returns is used, and with no ORDER BY that row is not fixed.
	 */
	public DownloadDate getDownloadDateByNumber(String number)
	{
		SQLiteDatabase database = this.getReadableDatabase();

		Cursor cursor = database.query(DATES_TABLE_NAME, new String[] { "id", "number", "name", "type", "last_download" }, "number=?",
				new String[] { number }, null, null, null, null);

		DownloadDate downloadDate = null;

		if ((cursor != null) && (cursor.moveToFirst()))
		{
			downloadDate = new DownloadDate(Integer.parseInt(cursor.getString(0)), cursor.getString(1), cursor.getString(2),
					Integer.parseInt(cursor.getString(3)), Integer.parseInt(cursor.getString(4)));
		}

		cursor.close();
		database.close();

		return downloadDate;
	}

	/**
	 * Sorted oldest last_download first, e.g. stored values 30, 10, 20 come back as 10, 20, 30; an
	 * empty table gives an empty list, not null.
	 */
	public List<DownloadDate> getAllDownloadDates()
	{
		List<DownloadDate> downloadDateList = new ArrayList<DownloadDate>();

		SQLiteDatabase database = this.getReadableDatabase();

		Cursor cursor = database.query(DATES_TABLE_NAME, new String[] { "id", "number", "name", "type", "last_download" }, null, null, null, null,
				"last_download ASC", null);

		if (cursor != null && cursor.moveToFirst())
		{
			do
			{
				DownloadDate downloadDate = new DownloadDate(Integer.parseInt(cursor.getString(0)), cursor.getString(1), cursor.getString(2),
						Integer.parseInt(cursor.getString(3)), Integer.parseInt(cursor.getString(4)));

				downloadDateList.add(downloadDate);
			}
			while (cursor.moveToNext());
		}

		cursor.close();
		database.close();

		return downloadDateList;
	}

	/**
	 * Only the id of the argument is used; an id with no row deletes nothing.
	 */
	public void deleteDownloadDate(DownloadDate downloadDate)
	{
		SQLiteDatabase database = this.getWritableDatabase();

		database.delete(DATES_TABLE_NAME, "id=?", new String[] { String.valueOf(downloadDate.getID()) });
		database.close();
	}

	/**
	 * Overwrites number, name, type and last_download of the row with the object's id. The id
	 * itself is never changed, and an unknown id updates no row.
	 */
	public void updateDownloadDate(DownloadDate downloadDate)
	{
		SQLiteDatabase database = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("number", downloadDate.getNumber());
		values.put("name", downloadDate.getName());
		values.put("type", downloadDate.getType());
		values.put("last_download", downloadDate.getLastDownload());

		database.update(DATES_TABLE_NAME, values, "id=?", new String[] { String.valueOf(downloadDate.getID()) });
		database.close();
	}
}
