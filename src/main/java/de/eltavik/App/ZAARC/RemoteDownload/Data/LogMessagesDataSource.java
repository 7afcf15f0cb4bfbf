/*
 * Stores and loads LogMessage rows in the "logMessages" table through the inherited mDatabase,
 * copying between objects and rows column by column. Creates and updates read the row back by _id
 * and return that copy, and an id of 0 selects insert over update. Messages are listed per
 * Bluetooth device type and id, while their fields live in a separate table keyed by the message's
 * _id.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class LogMessagesDataSource extends GenericDataSource
{
	// Table logMessages
	private static final String[] ALL_COLUMNS = { "_id",
												  "bluetoothDeviceType",
												  "bluetoothDeviceId",
												  "logMsgType" };

	// Constructor
	public LogMessagesDataSource (Context context)
	{
		super (context);
	}

	// Methods
	public LogMessage createOrUpdateLogMessage (LogMessage logMessage)
	{
		// A nonzero id with no matching row makes the update change nothing and returns null.
		if (logMessage.getId () == 0)
		{
			return createLogMessage (logMessage);
		}
		else
		{
			return updateLogMessage (logMessage);
		}
	}

	public LogMessage createLogMessage (LogMessage logMessage)
	{
		ContentValues values;
		long id;

		// Put log message values into logMessages table
		values = new ContentValues ();
		values.put ("bluetoothDeviceType",
					logMessage.getBluetoothDeviceType ());
		values.put ("bluetoothDeviceId",
					logMessage.getBluetoothDeviceId ());
		values.put ("logMsgType",
					logMessage.getLogMsgType ());
		// If the returned id matches no row, readLogMessage returns null.
		id = mDatabase.insert ("logMessages",
							   null,
							   values);
		return readLogMessage (id);
	}

	public LogMessage readLogMessage (long id)
	{
		LogMessage logMessage = null;
		Cursor cursor;

		cursor = mDatabase.query ("logMessages",
								  ALL_COLUMNS,
								  "_id = " + id,
								  null,
								  null,
								  null,
								  null);
		if (cursor.moveToFirst ())
		{
			logMessage = cursorToLogMessage (cursor);
		}
		cursor.close ();
		return logMessage;
	}

	/**
	 * Lists one device's messages in the order the query yields them, empty when there are none; a
	 * null device id becomes the text "null" in the bind argument.
	 */
	public List <LogMessage> readLogMessages (byte bluetoothDeviceType, String bluetoothDeviceId)
	{
		List <LogMessage> logMessages = new ArrayList <> ();
		Cursor cursor;
		LogMessage logMessage;

		cursor = mDatabase.query ("logMessages",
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
				logMessage = cursorToLogMessage (cursor);
				logMessages.add (logMessage);
				cursor.moveToNext ();
			}
		}
		cursor.close ();
		return logMessages;
	}

	public LogMessage updateLogMessage (LogMessage logMessage)
	{
		long id = logMessage.getId ();
		ContentValues values;

		// Put log message values into logMessages table
		values = new ContentValues ();
		values.put ("bluetoothDeviceType",
					logMessage.getBluetoothDeviceType ());
		values.put ("bluetoothDeviceId",
					logMessage.getBluetoothDeviceId ());
		values.put ("logMsgType",
					logMessage.getLogMsgType ());
		mDatabase.update ("logMessages",
						  values,
						  "_id = " + id,
						  null);
		return readLogMessage (id);
	}

	/**
	 * Removes only the message row; its rows in logMessageFields stay unless
	 * deleteLogMessageFields is called for the same message.
	 */
	public void deleteLogMessage (LogMessage logMessage)
	{
		mDatabase.delete ("logMessages",
						  "_id = " + logMessage.getId (),
						  null);
	}

	/**
	 * Type columns are read as int and narrowed to byte, which keeps only the low 8 bits.
	 */
	private LogMessage cursorToLogMessage (Cursor cursor)
	{
		LogMessage logMessage = new LogMessage ();

		logMessage.setId (cursor.getLong (cursor.getColumnIndex("_id")));
		logMessage.setBluetoothDeviceType ((byte) cursor.getInt (cursor.getColumnIndex ("bluetoothDeviceType")));
		logMessage.setBluetoothDeviceId (cursor.getString (cursor.getColumnIndex("bluetoothDeviceId")));
		logMessage.setLogMsgType ((byte) cursor.getInt (cursor.getColumnIndex ("logMsgType")));
		return logMessage;
	}
}
