/*
 * Stores and loads ClientParameter records in the "clientParameters" table through the mDatabase
 * handle inherited from GenericDataSource. Writes copy six fields into ContentValues, insert or
 * update the row, then read the row back by id, so the caller gets what the database actually
 * holds rather than its own object. createOrUpdateClientParameter picks between insert and update
 * using the object's id. Both lookups convert only the first matching row through
 * cursorToClientParameter and return null when no row matches.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class ClientParametersDataSource extends GenericDataSource
{
	//	Columns in table used in my application
	private static final String[] ALL_COLUMNS =
	{
		"_id",
		"bluetoothDeviceType",
		"bluetoothDeviceId",
		"name",
		"mode",
		"address",
		"port"
	};

	//	Constructor
	//
	public ClientParametersDataSource(Context c) {
		super(c);
	}

	//	Create or Update a client parameters in the database
	//
	public ClientParameter createOrUpdateClientParameter(ClientParameter clientParameter) {

		// An id of 0 means the object has no row yet; any other value, even one with no matching
		// row, goes to update.
		if (clientParameter.getId() == 0)
			return createClientParameter(clientParameter);

		else
			return updateClientParameter(clientParameter);

	}

	//	Create a client parameter in the database
	//
	public ClientParameter createClientParameter(ClientParameter clientParameter) {

		ContentValues values = new ContentValues();

		values.put("bluetoothDeviceType", clientParameter.getBluetoothDeviceType());
		values.put("bluetoothDeviceId", clientParameter.getBluetoothDeviceId());
		values.put("name", clientParameter.getName());
		values.put("mode", clientParameter.getMode());
		values.put("address", clientParameter.getAddress());
		values.put("port", clientParameter.getPort());

		// _id is not put into values, so the database assigns it; on failure insert returns -1,
		// and that value is what gets read back.
		long id = mDatabase.insert("clientParameters", null, values);

		return
				readClientParameter(id)
		;

	}

	//	Read a client parameters from the database
	//
	public ClientParameter readClientParameter(long id) {

		ClientParameter clientParameter = null;

		// The id is a long concatenated into the WHERE clause, so no selection arguments are
		// needed.
		Cursor cursor = mDatabase.query
		(
			"clientParameters",
			ALL_COLUMNS,
			"_id = " + id,
			null, null, null, null
		);

		if (cursor.moveToFirst()) {
			clientParameter =
					cursorToClientParameter(cursor)
			;
		}

		// The cursor is closed whether or not a row was found; a miss leaves clientParameter null.
		cursor.close();

		return clientParameter;
	}

	//	Read a client parameters from the database
	//
	public ClientParameter readClientParameter(byte bluetoothDeviceType, String bluetoothDeviceId) {

		ClientParameter clientParameter = null;

		Cursor cursor = mDatabase.query
		(
			"clientParameters",
			ALL_COLUMNS,
			"bluetoothDeviceType = " + bluetoothDeviceType +
			" AND " +
			"bluetoothDeviceId = ?",
			new String[] { String.valueOf(bluetoothDeviceId) },
			null, null, null
		);

		if (cursor.moveToFirst()) {
			clientParameter =
					cursorToClientParameter(cursor)
			;
		}

		cursor.close();

		return clientParameter;
	}

	//	Update a client parameter in the database
	//
	public ClientParameter updateClientParameter(ClientParameter clientParameter) {

		long id = clientParameter.getId();

		ContentValues values = new ContentValues();

		values.put("bluetoothDeviceType", clientParameter.getBluetoothDeviceType());
		values.put("bluetoothDeviceId", clientParameter.getBluetoothDeviceId());
		values.put("name", clientParameter.getName());
		values.put("mode", clientParameter.getMode());
		values.put("address", clientParameter.getAddress());
		values.put("port", clientParameter.getPort());

		// If no row has this id, nothing changes and the read-back returns null.
		mDatabase.update
		(
			"clientParameters",
			values,
			"_id = " + id,
			null
		);

		return
				readClientParameter(id)
		;

	}

	//	Create a client parameter from a cursor
	//
	private static ClientParameter cursorToClientParameter(Cursor cursor) {

		ClientParameter clientParameter = new ClientParameter();

		clientParameter.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		// The int is narrowed to a byte, so stored values outside -128..127 wrap, e.g. 200 becomes
		// -56; mode below does the same.
		clientParameter.setBluetoothDeviceType((byte)cursor.getInt(cursor.getColumnIndex("bluetoothDeviceType")));
		clientParameter.setBluetoothDeviceId(cursor.getString(cursor.getColumnIndex("bluetoothDeviceId")));
		clientParameter.setName(cursor.getString(cursor.getColumnIndex("name")));
		clientParameter.setMode((byte)cursor.getInt(cursor.getColumnIndex("mode")));
		clientParameter.setAddress(cursor.getString(cursor.getColumnIndex("address")));
		clientParameter.setPort(cursor.getInt(cursor.getColumnIndex("port")));

		return clientParameter;
	}

}
