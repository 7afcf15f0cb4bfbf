/*
 * Reads and writes rows of the synchronisations table through the inherited mDatabase field, using
 * the column names from SQLiteHelper.TABLE_SYNCHRONISATIONS. Every insert and update reads the row
 * back by id, so the caller gets what SQLite stored, with the generated id filled in, or null when
 * no row matches. Every query in the class turns rows into Synchronisation objects through
 * cursorToSynchronisation. ALL_COLUMNS makes sure each query returns the columns that method looks
 * up.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class SynchronisationsDataSource extends GenericDataSource
{
	/**
	 * cursorToSynchronisation finds columns by name, so their order here does not matter; leaving
	 * one out would make getColumnIndex return -1.
	 */
	private static final String[] ALL_COLUMNS = new String[]
			{
					SQLiteHelper.TABLE_SYNCHRONISATIONS.COLUMN_ID,
					SQLiteHelper.TABLE_SYNCHRONISATIONS.COLUMN_BLUETOOTH_DEVICE_TYPE,
					SQLiteHelper.TABLE_SYNCHRONISATIONS.COLUMN_BLUETOOTH_DEVICE_ID,
					SQLiteHelper.TABLE_SYNCHRONISATIONS.COLUMN_TIMESTAMP,
			};

	public SynchronisationsDataSource(Context context)
	{
		super(context);
	}

	/**
	 * Id 0 means never stored, so id 0 inserts a new row while id 5 updates the row with _id 5.
	 * This holds because AUTOINCREMENT ids start at 1, so no stored row has id 0.
	 */
	public Synchronisation createOrUpdateSynchronisation(Synchronisation synchronisation)
	{
		if (synchronisation.getId() == 0)
		{
			return createSynchronisation(synchronisation);
		}
		else
		{
			return updateSynchronisation(synchronisation);
		}
	}

	public Synchronisation createSynchronisation(Synchronisation synchronisation)
	{
		ContentValues values = new ContentValues();

		values.put(SQLiteHelper.TABLE_SYNCHRONISATIONS.COLUMN_BLUETOOTH_DEVICE_TYPE, synchronisation.getBluetoothDeviceType());
		values.put(SQLiteHelper.TABLE_SYNCHRONISATIONS.COLUMN_BLUETOOTH_DEVICE_ID, synchronisation.getBluetoothDeviceId());
		values.put(SQLiteHelper.TABLE_SYNCHRONISATIONS.COLUMN_TIMESTAMP, synchronisation.getTimestamp());

		// Insert returns -1 on failure, for example when the unique index already holds this
		// device type and id pair; readSynchronisation(-1) then finds no row and null is returned.
		long id = mDatabase.insert(SQLiteHelper.TABLE_SYNCHRONISATIONS.TABLE_NAME, null, values);

		return readSynchronisation(id);
	}

	public Synchronisation readSynchronisation(long id)
	{
		Synchronisation synchronisation = null;

		// The long id is put into the where clause as text, e.g. "_id = 7"; as a plain number it
		// needs no bound argument.
		Cursor cursor = mDatabase.query(SQLiteHelper.TABLE_SYNCHRONISATIONS.TABLE_NAME, ALL_COLUMNS,
				SQLiteHelper.TABLE_SYNCHRONISATIONS.COLUMN_ID + " = " + id, null, null, null, null);

		if (cursor.moveToFirst())
		{
			synchronisation = cursorToSynchronisation(cursor);
		}

		cursor.close();
		return synchronisation;
	}

	/**
	 * The unique index allows at most one row per pair, so taking the first row covers every
	 * match. For type 3 and id "AB" the clause is "bluetoothDeviceType = 3 AND bluetoothDeviceId =
	 * ?" with "AB" bound.
	 */
	public Synchronisation readSynchronisation(byte bluetoothDeviceType, String bluetoothDeviceId)
	{
		Synchronisation synchronisation = null;

		// the device id is bound as an argument; a null id is looked up as the text "null"
		Cursor cursor = mDatabase.query(SQLiteHelper.TABLE_SYNCHRONISATIONS.TABLE_NAME, ALL_COLUMNS,
				SQLiteHelper.TABLE_SYNCHRONISATIONS.COLUMN_BLUETOOTH_DEVICE_TYPE + " = " + bluetoothDeviceType + " AND " +
				SQLiteHelper.TABLE_SYNCHRONISATIONS.COLUMN_BLUETOOTH_DEVICE_ID + " = ?",
				new String[] { String.valueOf(bluetoothDeviceId) }, null, null, null);

		if (cursor.moveToFirst())
		{
			synchronisation = cursorToSynchronisation(cursor);
		}

		cursor.close();
		return synchronisation;
	}

	/**
	 * No ORDER BY is given, so rows come in whatever order SQLite yields; an empty table gives an
	 * empty list.
	 */
	public List<Synchronisation> readSynchronisations()
	{
		List<Synchronisation> synchronisations = new ArrayList<>();

		Cursor cursor = mDatabase.query(SQLiteHelper.TABLE_SYNCHRONISATIONS.TABLE_NAME, ALL_COLUMNS, null, null, null, null, null);

		if (cursor.moveToFirst())
		{
			while (!cursor.isAfterLast())
			{
				Synchronisation synchronisation = cursorToSynchronisation(cursor);
				synchronisations.add(synchronisation);

				cursor.moveToNext();
			}
		}

		cursor.close();
		return synchronisations;
	}

	/**
	 * If no row has this id, nothing changes and the read-back returns null.
	 */
	public Synchronisation updateSynchronisation(Synchronisation synchronisation)
	{
		long id = synchronisation.getId();

		ContentValues values = new ContentValues();
		values.put(SQLiteHelper.TABLE_SYNCHRONISATIONS.COLUMN_BLUETOOTH_DEVICE_TYPE, synchronisation.getBluetoothDeviceType());
		values.put(SQLiteHelper.TABLE_SYNCHRONISATIONS.COLUMN_BLUETOOTH_DEVICE_ID, synchronisation.getBluetoothDeviceId());
		values.put(SQLiteHelper.TABLE_SYNCHRONISATIONS.COLUMN_TIMESTAMP, synchronisation.getTimestamp());

		mDatabase.update(SQLiteHelper.TABLE_SYNCHRONISATIONS.TABLE_NAME, values, SQLiteHelper.TABLE_SYNCHRONISATIONS.COLUMN_ID + " = " + id, null);

		return readSynchronisation(id);
	}

	public void deleteSynchronisations()
	{
		// A null where clause matches every row, so the table is emptied.
		mDatabase.delete(SQLiteHelper.TABLE_SYNCHRONISATIONS.TABLE_NAME, null, null);
	}

	public void deleteSynchronisation(Synchronisation synchronisation)
	{
		// Only the id is used; an object with id 0 matches no row.
		long id = synchronisation.getId();

		mDatabase.delete(SQLiteHelper.TABLE_SYNCHRONISATIONS.TABLE_NAME,
				SQLiteHelper.TABLE_SYNCHRONISATIONS.COLUMN_ID + " = " + id, null);
	}

	private static Synchronisation cursorToSynchronisation(Cursor cursor)
	{
		Synchronisation synchronisation = new Synchronisation();

		synchronisation.setId(cursor.getLong(cursor.getColumnIndex(SQLiteHelper.TABLE_SYNCHRONISATIONS.COLUMN_ID)));
		// The type was stored from a byte, so this narrowing cast returns values from -128 to 127
		// unchanged.
		synchronisation.setBluetoothDeviceType((byte)cursor.getLong(
				cursor.getColumnIndex(SQLiteHelper.TABLE_SYNCHRONISATIONS.COLUMN_BLUETOOTH_DEVICE_TYPE)));
		synchronisation.setBluetoothDeviceId(cursor.getString(cursor.getColumnIndex(SQLiteHelper.TABLE_SYNCHRONISATIONS.COLUMN_BLUETOOTH_DEVICE_ID)));
		synchronisation.setTimestamp(cursor.getLong(cursor.getColumnIndex(SQLiteHelper.TABLE_SYNCHRONISATIONS.COLUMN_TIMESTAMP)));

		return synchronisation;
	}
}
