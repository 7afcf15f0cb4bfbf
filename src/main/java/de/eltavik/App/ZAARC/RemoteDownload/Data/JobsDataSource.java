/*
 * Stores and loads job records in the "jobs" table through the inherited mDatabase handle, copying
 * between Job objects and rows column by column. Every write method reads the row back by _id
 * afterwards, so callers get what the table holds rather than the object they passed in. Jobs are
 * grouped by the pair of Bluetooth device type and device id, which the device lists, delete-mark
 * updates and marked deletes all filter on. A caller can flag all jobs of a device with
 * setDeleteMark, write back the jobs it keeps with a cleared mark, and then
 * deleteJobsWithDeleteMark removes only the rows still flagged.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class JobsDataSource extends GenericDataSource
{
	// Table jobs
	private static final String[] ALL_COLUMNS = { "_id",
												  "bluetoothDeviceType",
												  "bluetoothDeviceId",
												  "jobId",
												  "jobMode",
												  "jobExecTime1",
												  "jobExecTime2",
												  "jobExecTime3",
												  "jobExecTime4",
												  "jobType",
												  "jobState",
												  "jobTransferOverview",
												  "jobTransferActivities",
												  "jobTransferActivitiesFrom",
												  "jobTransferActivitiesTo",
												  "jobTransferEventsAndFaults",
												  "jobTransferDetailedSpeed",
												  "jobTransferTechnicalData",
												  "jobTransferCard",
												  "jobTransferSystemData",
												  "jobRemoteAuthorisation",
												  "deleteMark" };

	// Constructor
	public JobsDataSource (Context context)
	{
		super (context);
	}

	// Methods
	public Job createOrUpdateJob (Job job)
	{
		// Any nonzero id goes to updateJob; if no row has that id, the update changes nothing and
		// the re-read returns null.
		if (job.getId () == 0)
		{
			return createJob (job);
		}
		else
		{
			return updateJob (job);
		}
	}

	/**
	 * The _id column is left out of the values so the database assigns it; every other column is
	 * copied from the job's getters.
	 */
	public Job createJob (Job job)
	{
		ContentValues values;
		long id;

		// Put job values into table jobs
		values = new ContentValues ();
		values.put ("bluetoothDeviceType",
					job.getBluetoothDeviceType ());
		values.put ("bluetoothDeviceId",
					job.getBluetoothDeviceId ());
		values.put ("jobId",
					job.getJobId ());
		values.put ("jobMode",
					job.getJobMode ());
		values.put ("jobExecTime1",
					job.getJobExecTime1 ());
		values.put ("jobExecTime2",
					job.getJobExecTime2 ());
		values.put ("jobExecTime3",
					job.getJobExecTime3 ());
		values.put ("jobExecTime4",
					job.getJobExecTime4 ());
		values.put ("jobType",
					job.getJobType ());
		values.put ("jobState",
					job.getJobState ());
		values.put ("jobTransferOverview",
					job.getJobTransferOverview ());
		values.put ("jobTransferActivities",
					job.getJobTransferActivities ());
		values.put ("jobTransferActivitiesFrom",
					job.getJobTransferActivitiesFrom ());
		values.put ("jobTransferActivitiesTo",
					job.getJobTransferActivitiesTo ());
		values.put ("jobTransferEventsAndFaults",
					job.getJobTransferEventsAndFaults ());
		values.put ("jobTransferDetailedSpeed",
					job.getJobTransferDetailedSpeed ());
		values.put ("jobTransferTechnicalData",
					job.getJobTransferTechnicalData ());
		values.put ("jobTransferCard",
					job.getJobTransferCard ());
		values.put ("jobTransferSystemData",
					job.getJobTransferSystemData ());
		values.put ("jobRemoteAuthorisation",
					job.getJobRemoteAuthorisation ());
		values.put ("deleteMark",
					job.getDeleteMark ());
		// The returned row id is used for the re-read; if it matches no row, readJob finds nothing
		// and this method returns null.
		id = mDatabase.insert ("jobs",
							   null,
							   values);
		return readJob (id);
	}

	/**
	 * Returns null when no row has this _id; the cursor is closed before returning in both cases.
	 */
	public Job readJob (long id)
	{
		Job job = null;
		Cursor cursor;

		cursor = mDatabase.query ("jobs",
								  ALL_COLUMNS,
								  "_id = " + id,
								  null,
								  null,
								  null,
								  null);
		// moveToFirst is false for an empty result, which leaves job null.
		if (cursor.moveToFirst ())
		{
			job = cursorToJob (cursor);
		}
		cursor.close ();
		return job;
	}

	/**
	 * Looks up one job by device type, device id and the job's own jobId; if several rows match,
	 * only the first row the query returns is used.
	 */
	public Job readJob (byte bluetoothDeviceType, String bluetoothDeviceId, long jobId)
	{
		Job job = null;
		Cursor cursor;

		// Only the device id goes through a bind argument; String.valueOf turns a null id into the
		// text "null", so it then matches only rows storing that text.
		cursor = mDatabase.query ("jobs",
								  ALL_COLUMNS,
								  "bluetoothDeviceType = " + bluetoothDeviceType + " AND bluetoothDeviceId = ? AND jobId = " + jobId,
								  new String[] { String.valueOf (bluetoothDeviceId) },
								  null,
								  null,
								  null);
		if (cursor.moveToFirst ())
		{
			job = cursorToJob (cursor);
		}
		cursor.close ();
		return job;
	}

	/**
	 * Returns every row in the table in the order the query yields them; with no rows the list is
	 * empty, not null.
	 */
	public List <Job> readJobs ()
	{
		List <Job> jobs = new ArrayList <> ();
		Cursor cursor;
		Job job;

		cursor = mDatabase.query ("jobs",
								  ALL_COLUMNS,
								  null,
								  null,
								  null,
								  null,
								  null);
		// The loop walks from the first row until isAfterLast, converting each row; without
		// moveToNext it would never leave the first row.
		if (cursor.moveToFirst ())
		{
			while (!(cursor.isAfterLast ()))
			{
				job = cursorToJob (cursor);
				jobs.add (job);
				cursor.moveToNext ();
			}
		}
		cursor.close ();
		return jobs;
	}

	/**
	 * Same walk as readJobs, limited to the jobs of one device.
	 */
	public List <Job> readJobs (byte bluetoothDeviceType, String bluetoothDeviceId)
	{
		List <Job> jobs = new ArrayList <> ();
		Cursor cursor;
		Job job;

		cursor = mDatabase.query ("jobs",
								  ALL_COLUMNS,
								  "bluetoothDeviceType = " + bluetoothDeviceType + " AND bluetoothDeviceId = ?",
								  new String[] { String.valueOf (bluetoothDeviceId) },
								  null,
								  null,
								  null);
		if (cursor.moveToFirst ())
		{
			while (!(cursor.isAfterLast ()))
			{
				job = cursorToJob (cursor);
				jobs.add (job);
				cursor.moveToNext ();
			}
		}
		cursor.close ();
		return jobs;
	}

	/**
	 * Writes every column except _id from the job onto the row with the job's id, then re-reads
	 * it; an id with no row leaves the table unchanged and returns null.
	 */
	public Job updateJob (Job job)
	{
		long id = job.getId ();
		ContentValues values;

		// Put job values into table jobs
		values = new ContentValues ();
		values.put ("bluetoothDeviceType",
					job.getBluetoothDeviceType ());
		values.put ("bluetoothDeviceId",
					job.getBluetoothDeviceId ());
		values.put ("jobId",
					job.getJobId ());
		values.put ("jobMode",
					job.getJobMode ());
		values.put ("jobExecTime1",
					job.getJobExecTime1 ());
		values.put ("jobExecTime2",
					job.getJobExecTime2 ());
		values.put ("jobExecTime3",
					job.getJobExecTime3 ());
		values.put ("jobExecTime4",
					job.getJobExecTime4 ());
		values.put ("jobType",
					job.getJobType ());
		values.put ("jobState",
					job.getJobState ());
		values.put ("jobTransferOverview",
					job.getJobTransferOverview ());
		values.put ("jobTransferActivities",
					job.getJobTransferActivities ());
		values.put ("jobTransferActivitiesFrom",
					job.getJobTransferActivitiesFrom ());
		values.put ("jobTransferActivitiesTo",
					job.getJobTransferActivitiesTo ());
		values.put ("jobTransferEventsAndFaults",
					job.getJobTransferEventsAndFaults ());
		values.put ("jobTransferDetailedSpeed",
					job.getJobTransferDetailedSpeed ());
		values.put ("jobTransferTechnicalData",
					job.getJobTransferTechnicalData ());
		values.put ("jobTransferCard",
					job.getJobTransferCard ());
		values.put ("jobTransferSystemData",
					job.getJobTransferSystemData ());
		values.put ("jobRemoteAuthorisation",
					job.getJobRemoteAuthorisation ());
		values.put ("deleteMark",
					job.getDeleteMark ());
		// The count of updated rows is not checked; the re-read is what shows whether the row
		// exists.
		mDatabase.update ("jobs",
						  values,
						  "_id = " + id,
						  null);
		return readJob (id);
	}

	/**
	 * Removes only this device's jobs whose deleteMark is stored as 1, the value a true mark is
	 * written as, so unmarked jobs and other devices' jobs stay.
	 */
	public void deleteJobsWithDeleteMark (byte bluetoothDeviceType, String bluetoothDeviceId)
	{
		mDatabase.delete ("jobs",
						  "bluetoothDeviceType = " + bluetoothDeviceType + " AND bluetoothDeviceId = ? AND deleteMark = 1",
						  new String[] { String.valueOf (bluetoothDeviceId) });
	}

	/**
	 * Clears the whole table for all devices.
	 */
	public void deleteJobs ()
	{
		mDatabase.delete ("jobs",
						  null,
						  null);
	}

	/**
	 * Matches on _id alone; the job's other fields are not compared.
	 */
	public void deleteJob (Job job)
	{
		mDatabase.delete ("jobs",
						  "_id = " + job.getId (),
						  null);
	}

	/**
	 * Flags every stored job of the given device, whatever its current mark.
	 */
	public void setDeleteMark (byte bluetoothDeviceType, String bluetoothDeviceId)
	{
		setDeleteMark (bluetoothDeviceType, bluetoothDeviceId, true);
	}

	public void unsetDeleteMark (byte bluetoothDeviceType, String bluetoothDeviceId)
	{
		setDeleteMark (bluetoothDeviceType, bluetoothDeviceId, false);
	}

	/**
	 * Updates only the deleteMark column, so other columns of the matched rows keep their values;
	 * the boolean is stored as 1 or 0.
	 */
	private void setDeleteMark (byte bluetoothDeviceType, String bluetoothDeviceId, boolean deleteMark)
	{
		ContentValues values = new ContentValues ();

		values.put ("deleteMark",
					deleteMark);
		mDatabase.update ("jobs",
						  values,
						  "bluetoothDeviceType = " + bluetoothDeviceType + " AND bluetoothDeviceId = ?",
						  new String[] { String.valueOf (bluetoothDeviceId) });
	}

	/**
	 * Each column is looked up by name, so the order of ALL_COLUMNS does not matter, but every
	 * name read here must be in that array or getColumnIndex returns -1.
	 */
	private static Job cursorToJob (Cursor cursor)
	{
		Job job = new Job ();

		job.setId (cursor.getLong (cursor.getColumnIndex ("_id")));
		// Byte columns are read as int and narrowed, keeping only the low 8 bits: a stored 300
		// would come back as 44, while values that fit in a byte come back unchanged.
		job.setBluetoothDeviceType ((byte) cursor.getInt (cursor.getColumnIndex ("bluetoothDeviceType")));
		job.setBluetoothDeviceId (cursor.getString (cursor.getColumnIndex ("bluetoothDeviceId")));
		job.setJobId (cursor.getLong (cursor.getColumnIndex ("jobId")));
		job.setJobMode ((byte) cursor.getInt (cursor.getColumnIndex ("jobMode")));
		job.setJobExecTime1 (cursor.getLong (cursor.getColumnIndex ("jobExecTime1")));
		job.setJobExecTime2 (cursor.getLong (cursor.getColumnIndex ("jobExecTime2")));
		job.setJobExecTime3 (cursor.getLong (cursor.getColumnIndex ("jobExecTime3")));
		job.setJobExecTime4 (cursor.getLong (cursor.getColumnIndex ("jobExecTime4")));
		job.setJobType ((byte) cursor.getInt (cursor.getColumnIndex ("jobType")));
		job.setJobState ((byte) cursor.getInt (cursor.getColumnIndex ("jobState")));
		// Flag columns read as true for any nonzero value, so 1, 2 or -1 all give true and only 0
		// gives false.
		job.setJobTransferOverview (cursor.getInt (cursor.getColumnIndex ("jobTransferOverview")) != 0);
		job.setJobTransferActivities (cursor.getInt (cursor.getColumnIndex ("jobTransferActivities")) != 0);
		job.setJobTransferActivitiesFrom (cursor.getLong (cursor.getColumnIndex ("jobTransferActivitiesFrom")));
		job.setJobTransferActivitiesTo (cursor.getLong (cursor.getColumnIndex ("jobTransferActivitiesTo")));
		job.setJobTransferEventsAndFaults (cursor.getInt (cursor.getColumnIndex ("jobTransferEventsAndFaults")) != 0);
		job.setJobTransferDetailedSpeed (cursor.getInt (cursor.getColumnIndex ("jobTransferDetailedSpeed")) != 0);
		job.setJobTransferTechnicalData (cursor.getInt (cursor.getColumnIndex ("jobTransferTechnicalData")) != 0);
		job.setJobTransferCard (cursor.getInt (cursor.getColumnIndex ("jobTransferCard")) != 0);
		// jobTransferSystemData is read as a byte, unlike the boolean transfer columns around it.
		job.setJobTransferSystemData ((byte) cursor.getInt (cursor.getColumnIndex ("jobTransferSystemData")));
		job.setJobRemoteAuthorisation (cursor.getInt (cursor.getColumnIndex ("jobRemoteAuthorisation")) != 0);
		job.setDeleteMark (cursor.getInt (cursor.getColumnIndex ("deleteMark")) != 0);
		return job;

	}
}
