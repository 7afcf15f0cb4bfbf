/*
 * Builds a list of due download dates from the records the SQLite helper returns. Each record's
 * last download time, in seconds, gets a fixed interval chosen by its type, is formatted as a
 * German date, and is shown with the record name and a type caption in a plain ListView. The
 * adapter wraps the same ArrayList that bindDatesListViewData fills, so onCreate must attach the
 * adapter before filling it. With no records, a modal dialog appears whose OK button finishes the
 * activity.
 */
package de.eltavik.App.ZAARC.RemoteDownload;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.eltavik.App.ZAARC.RemoteDownload.Data.DownloadDate;
import de.eltavik.App.ZAARC.RemoteDownload.Data.SQLiteHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DatesActivity extends Activity {
	private final static String TAG = "DatesActivity";
	private final static boolean D = false;

	/**
	 * Constructed during field initialization with this activity as its context, so it exists
	 * before onCreate runs.
	 */
	private final SQLiteHelper mSQLiteHelper = new SQLiteHelper(this);
	
	private ArrayAdapter<String> mDatesArrayAdapter;
	/**
	 * Backing list of the adapter; bindDatesListViewData changes it in place, so it must not be
	 * swapped for a new list object once the adapter holds it.
	 */
	private ArrayList<String> mDatesArrayList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dates);
		
		// Set up the action bar.
		setupActionBar();
		
		mDatesArrayList = new ArrayList<String>();
		mDatesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
													  mDatesArrayList);
		ListView datesListView = findViewById(R.id.activity_dates_listview_dates);
		datesListView.setAdapter(mDatesArrayAdapter);
		
		// Runs after setAdapter, so the added entries land in the list the adapter already wraps.
		bindDatesListViewData();
	}
	
	/**
	 * Set up the {@link android.app.ActionBar}.
	 */
	private void setupActionBar() {
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflate the menu; this adds items to the action bar if it is
		// present.
		getMenuInflater().inflate(R.menu.dates, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				// This ID represents the Home or Up button. In the case of this
				// activity, the Up button is shown.
				NavUtils.navigateUpFromSameTask(this);
				result = true;
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	
	private final void bindDatesListViewData() {
		// Clearing first keeps a repeated call from duplicating entries.
		mDatesArrayList.clear();
		
		List<DownloadDate> downloadDatesList = mSQLiteHelper.getAllDownloadDates();

		if (downloadDatesList.size() == 0) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle("Hinweis");
			dialogBuilder.setMessage("Es sind keine Termine vorhanden da noch kein Download durchgeführt wurde");
			dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
			dialogBuilder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
			AlertDialog noDatesFoundDialog = dialogBuilder.create();
			// Neither the back key nor a touch outside dismisses the dialog, so OK, which finishes
			// the activity, is the only way out.
			noDatesFoundDialog.setCancelable(false);
			noDatesFoundDialog.setCanceledOnTouchOutside(false);
			
			noDatesFoundDialog.show();
		} else {
	
			// fill the mDatesArrayList with the due download dates
		
			for (DownloadDate downloadDate : downloadDatesList) {
				long cardDownloadDate = 0;
				long vehicleUnitDownloadDate = 0;
				long date = 0;
				String type = null;
		
				// Record types other than 0 and 1 leave date at 0 and type null, so the check
				// below skips them.
				switch (downloadDate.getType()) {
					case 0: {
						// Four weeks is 2,419,200 s, so a last download at 1,000,000,000 gives a
						// due time of 1,002,419,200.
						cardDownloadDate = downloadDate.getLastDownload() + 4 * 7 * 24 * 3600;
						date = cardDownloadDate;
						type = "Download der Fahrerkarte fällig";
						break;
					}
			
					case 1: {
						// Three 30-day months is 7,776,000 s; the int product stays below 2^31 and
						// is widened to long when added.
						vehicleUnitDownloadDate = downloadDate.getLastDownload() + 3 * 30 * 24 * 3600;
						date = vehicleUnitDownloadDate;
						type = "Download der Fahrzeugeinheit fällig";
						break;
					}
				}
		
				if (date > 0 && type != null) {
					Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
					// setTimeInMillis takes milliseconds, hence the factor 1000 on the seconds
					// value.
					c.setTimeInMillis(date * 1000);
				
					SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
					String dateCaption = sdf.format(c.getTime());

					mDatesArrayList.add(dateDataToString(dateCaption, downloadDate.getName(), type));
				}
			}
		}
	}

	private String dateDataToString(String date, String name, String type) {
		// Item text is the type caption, then the name, then the dd.MM.yyyy date, each on its own
		// line of the list entry.
		return String.format("%s\n%s\n%s", type, name, date);
	}
}
