package de.eltavik.App.ZAARC.RemoteDownload.Data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the data sources: holds the app's database, opened through SQLiteHelper.
 */
public class GenericDataSource
{
	protected SQLiteDatabase mDatabase;

	private final SQLiteHelper mSQLiteHelper;

	public GenericDataSource(Context context)
	{
		mSQLiteHelper = new SQLiteHelper(context);
	}

	public void open()
	{
		mDatabase = mSQLiteHelper.getWritableDatabase();
	}

	public void close()
	{
		mSQLiteHelper.close();
	}
}
