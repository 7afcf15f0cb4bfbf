/*
 * Stores and loads LogMessageField rows in the "logMessageFields" table through the inherited
 * mDatabase; each row holds a type code, the value text and the owning message's id in logMsgId.
 * Creates and updates read the row back by _id and return that copy, and an id of 0 selects insert
 * over update. Reads and deletes act on all the fields of one message at a time.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class LogMessageFieldsDataSource extends GenericDataSource
{
	// Table logMessageFields
	private static final String[] ALL_COLUMNS = { "_id",
												  "logMsgFieldType",
												  "logMsgFieldValue",
												  "logMsgId" };

	// Constructor
	public LogMessageFieldsDataSource (Context context)
	{
		super (context);
	}

	// Methods
	public LogMessageField createOrUpdateLogMessageField (LogMessageField logMessageField)
	{
		// A nonzero id with no matching row makes the update change nothing and returns null.
		if (logMessageField.getId () == 0)
		{
			return createLogMessageField (logMessageField);
		}
		else
		{
			return updateLogMessageField(logMessageField);
		}
	}

	public LogMessageField createLogMessageField (LogMessageField logMessageField)
	{
		ContentValues values;
		long id;

		// Put log message field values into logMessageFields table
		values = new ContentValues ();
		values.put ("logMsgFieldType",
					logMessageField.getLogMessageFieldType ());
		values.put ("logMsgFieldValue",
					logMessageField.getLogMessageFieldValue ());
		values.put ("logMsgId",
					logMessageField.getLogMessageId ());
		// If the returned id matches no row, readLogMessageField returns null.
		id = mDatabase.insert ("logMessageFields",
							   null,
							   values);
		return readLogMessageField (id);
	}

	public LogMessageField readLogMessageField (long id)
	{
		LogMessageField logMessageField = null;
		Cursor cursor;

		cursor = mDatabase.query ("logMessageFields",
								  ALL_COLUMNS,
								  "_id = " + id,
								  null,
								  null,
								  null,
								  null);
		if (cursor.moveToFirst ())
		{
			logMessageField = cursorToLogMessageField (cursor);
		}
		cursor.close ();
		return logMessageField;
	}

	/**
	 * Returns every field whose logMsgId equals the given id, in query order with no sorting; a
	 * message with no fields yields an empty list.
	 */
	public List <LogMessageField> readLogMessageFields (long logMessageId)
	{
		List <LogMessageField> logMessageFields = new ArrayList <> ();
		Cursor cursor;
		LogMessageField logMessageField;

		cursor = mDatabase.query ("logMessageFields",
								  ALL_COLUMNS,
								  "logMsgId = " + logMessageId,
								  null,
								  null,
								  null,
								  null);
		if (cursor.moveToFirst ())
		{
			while (!(cursor.isAfterLast ()))
			{
				logMessageField = cursorToLogMessageField (cursor);
				logMessageFields.add (logMessageField);
				cursor.moveToNext ();
			}
		}
		cursor.close ();
		return logMessageFields;
	}

	public LogMessageField updateLogMessageField (LogMessageField logMessageField)
	{
		long id = logMessageField.getId ();
		ContentValues values;

		// Put log message field values into logMessageFields table
		values = new ContentValues ();
		values.put ("logMsgFieldType",
					logMessageField.getLogMessageFieldType ());
		values.put ("logMsgFieldValue",
					logMessageField.getLogMessageFieldValue ());
		values.put ("logMsgId",
					logMessageField.getLogMessageId ());
		mDatabase.update ("logMessageFields",
						  values,
						  "_id = " + id,
						  null);
		return readLogMessageField (id);
	}

	/**
	 * Only the message's id is used; all fields pointing at it are removed, while the message row
	 * itself stays in its own table.
	 */
	public void deleteLogMessageFields (LogMessage logMessage)
	{
		mDatabase.delete ("logMessageFields",
						  "logMsgId = " + logMessage.getId (),
						  null);
	}

	/**
	 * Columns are found by name, and the value comes back as stored text, so typed reading is left
	 * to the getAs methods of LogMessageField.
	 */
	private LogMessageField cursorToLogMessageField (Cursor cursor)
	{
		LogMessageField logMessageField = new LogMessageField ();

		logMessageField.setId (cursor.getLong (cursor.getColumnIndex ("_id")));
		logMessageField.setLogMessageFieldType (cursor.getInt (cursor.getColumnIndex ("logMsgFieldType")));
		logMessageField.setLogMessageFieldValue (cursor.getString (cursor.getColumnIndex ("logMsgFieldValue")));
		logMessageField.setLogMessageId (cursor.getLong (cursor.getColumnIndex ("logMsgId")));
		return logMessageField;
	}
}
