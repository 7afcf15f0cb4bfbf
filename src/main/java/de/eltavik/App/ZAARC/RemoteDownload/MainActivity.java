/*
 * Runs remote downloads from a paired Bluetooth device through RemoteDownloadService and shows
 * their progress, results and errors. Button clicks call download or disposition. These read
 * settings from the default shared preferences, pick a compatible bonded device and start the
 * service. The service reports back through mHandler, which updates the progress dialog, posts
 * notifications, opens DispositionActivity or shows error dialogs. mDownloadFunction and
 * mBluetoothDeviceAddress carry the current request across the Bluetooth-enable round trip and
 * into the resume record that onPause writes and onResume offers to restart. onCreate migrates the
 * settings with updatePreferences before any button can start a request.
 */
package de.eltavik.App.ZAARC.RemoteDownload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import de.eltavik.App.ZAARC.RemoteDownload.Helpers.ByteHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Helpers.ResourcesHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Schedulers.JobSynchronizationSchedulerAlarmManager;
import de.eltavik.App.ZAARC.RemoteDownload.Services.FileTransferService;
import de.eltavik.App.ZAARC.RemoteDownload.Services.RemoteDownloadService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class MainActivity extends Activity
{
	private static final String TAG = "MainActivity";
	private static final boolean D = false;

	// Message types
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_DEVICE_INFO = 2;
	public static final int MESSAGE_TOAST = 3;
	public static final int MESSAGE_NOTIFICATION = 4;

	// Key names received from the RemoteDownloadService Handler
	public static final String DOWNLOAD_STATE = "download_state";
	public static final String DOWNLOAD_STATE_OPERATION = "download_state_operation";
	public static final String DOWNLOAD_STATE_DATA = "download_state_data";

	/**
	 * The services put values into each message Bundle under these keys, so both sides must use
	 * the same strings; a missing key reads as null for strings and 0 for ints.
	 */
	public static final String BLUETOOTH_DEVICE_NAME = "bluetooth_device_name";
	public static final String BLUETOOTH_DEVICE_ADDRESS = "bluetooth_device_address";
	public static final String TOAST = "toast";

	/**
	 * A missing NOTIFICATION_DOWNLOAD_RESULT reads as 0 through Bundle.getInt and so counts as
	 * success in mHandler.
	 */
	public static final String NOTIFICATION_DOWNLOAD_TYPE = "notification_download_type";
	public static final String NOTIFICATION_DOWNLOAD_RESULT = "notification_download_result";
	public static final String NOTIFICATION_DOWNLOAD_NAME = "notification_download_name";

	// Intent request codes
	public static final int REQUEST_ENABLE_BLUETOOTH = 1;

	// Download functions
	public static final int DOWNLOAD_FUNCTION_DOWNLOAD = 1;
	/**
	 * These values are stored under DOWNLOAD_FUNCTION in the resume record; 0, the getInt default,
	 * means no pending request.
	 */
	public static final int DOWNLOAD_FUNCTION_DISPOSITION = 2;

	/**
	 * Default shared preferences hold the user settings that updatePreferences migrates and that
	 * download and disposition read.
	 */
	private SharedPreferences mSharedPreferences;
	/**
	 * Activity-private preferences hold only the resume record, DOWNLOAD_FUNCTION and
	 * BLUETOOTH_DEVICE_ADDRESS; clearPreferences wipes all of it.
	 */
	private SharedPreferences mPreferences;

	private BluetoothAdapter mBluetoothAdapter;

	private RemoteDownloadService mRemoteDownloadService;
	private FileTransferService mFileTransferService;

	// Layout Views
	private ImageButton mImageButtonDates;
	private ImageButton mImageButtonSettings;

	/**
	 * One progress dialog is reused for every state message; it is hidden rather than dismissed
	 * between requests so the same instance can be shown again.
	 */
	private AlertDialog mDownloadDialog;
	private AlertDialog mDownloadCancelDialog;
	private AlertDialog mDownloadErrorDialog;

	/**
	 * Set first by download or disposition, then read by mHandler to choose a notification or
	 * DispositionActivity, by onActivityResult to retry, and by savePreferences for the resume
	 * record.
	 */
	private int mDownloadFunction;
	/**
	 * Null when the request named no address, so a retry again picks the first compatible bonded
	 * device.
	 */
	private String mBluetoothDeviceAddress;

	/**
	 * Counter behind getNotificationId; it starts at 0 in onCreate, giving ids 0, 1, 2 within this
	 * activity instance.
	 */
	private int mNotificationId;

	// The Handler that gets information back from the other Activities and Services
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler()
	{
		// The no-argument Handler binds to the looper of the thread that builds the activity, so
		// dialogs and toasts are touched directly here.
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MESSAGE_STATE_CHANGE:
					// Bundle getters return 0 for missing ints, so a message without
					// DOWNLOAD_STATE_OPERATION makes vehicle and card states show their generic
					// text.
					int state = msg.getData().getInt(DOWNLOAD_STATE);
					int operation = msg.getData().getInt(DOWNLOAD_STATE_OPERATION);
					long data = msg.getData().getLong(DOWNLOAD_STATE_DATA);
					// Closes the progress dialog when the cancel prompt is open, so the two never
					// show together.
					if (mDownloadCancelDialog.isShowing() || state == RemoteDownloadService.STATE_IDLE || state == RemoteDownloadService.STATE_DONE)
					{
						hideDownloadDialog();
					}
					else
					{
						showDownloadDialog(state, operation, data);
					}
					break;
				case MESSAGE_DEVICE_INFO:
					String bluetoothDeviceAddress = msg.getData().getString(BLUETOOTH_DEVICE_ADDRESS);
					String bluetoothDeviceName = msg.getData().getString(BLUETOOTH_DEVICE_NAME);
					Toast.makeText(getApplicationContext(), String.format("Verbunden mit %s (%s)", bluetoothDeviceName, bluetoothDeviceAddress), Toast.LENGTH_SHORT).show();
					break;
				case MESSAGE_TOAST:
					Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST), Toast.LENGTH_LONG).show();
					break;
				case MESSAGE_NOTIFICATION:
					int notificationDownloadType = msg.getData().getInt(NOTIFICATION_DOWNLOAD_TYPE);
					int notificationDownloadResult = msg.getData().getInt(NOTIFICATION_DOWNLOAD_RESULT);
					String notificationDownloadName = msg.getData().getString(NOTIFICATION_DOWNLOAD_NAME);

					// Only a result of 0 counts as success; any other value goes to the error
					// dialog together with the download type.
					if (notificationDownloadResult == 0)
					{
						// Success handling depends on which button started the request: downloads
						// post a notification, dispositions open DispositionActivity.
						if (mDownloadFunction == DOWNLOAD_FUNCTION_DOWNLOAD)
						{
							String notificationTag;
							NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext()) //
									.setSmallIcon(R.drawable.ic_action_download) //
									.setContentTitle("Download");
							// Types 1 and 2 choose the tag and text; any other type returns from
							// handleMessage without posting anything.
							switch (notificationDownloadType)
							{
								case 1:
									notificationTag = "NOTIFICATION_DOWNLOAD_VEHICLE";
									notificationBuilder.setContentText(String.format("Download der Fahrzeugeinheit des Fahrzeugs %s erfolgreich durchgeführt", notificationDownloadName));
									break;
								case 2:
									notificationTag = "NOTIFICATION_DOWNLOAD_CARD";
									notificationBuilder.setContentText(String.format("Download der Fahrerkarte des Fahrers %s erfolgreich durchgeführt", notificationDownloadName));
									break;
								default:
									return;
							}

							NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
							// Tag plus a fresh id makes each success its own notification; two
							// card downloads in a row, with no notification before them, post
							// (CARD, 0) and then (CARD, 1) instead of replacing each other.
							notificationManager.notify(notificationTag, getNotificationId(), notificationBuilder.build());
						}

						if (mDownloadFunction == DOWNLOAD_FUNCTION_DISPOSITION)
						{
							Intent intentDisposition = new Intent(MainActivity.this, DispositionActivity.class);
							// The path comes from the service after the card-only transfer that
							// disposition started.
							intentDisposition.putExtra("cardFilePath", mRemoteDownloadService.getCardFilePath());
							startActivity(intentDisposition);
						}
					}
					else
					{
						showDownloadErrorDialog(notificationDownloadType, notificationDownloadResult);
					}
					break;
			}
		}
	};

	/**
	 * Both services receive mHandler, so all their reports arrive in handleMessage; the three
	 * dialogs are created once here and reused for every request.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Keep the screen turned on while this activity is in the foreground
		Window window = this.getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Get the shared preferences
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// getPreferences is keyed to this activity class and kept apart from the default
		// preferences file.
		mPreferences = this.getPreferences(Context.MODE_PRIVATE);

		// Get the Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Initialize all services
		mRemoteDownloadService = new RemoteDownloadService(this, mHandler);
		// Both services share this one handler, so message codes and keys from either land in the
		// same switch.
		mFileTransferService = new FileTransferService(this, mHandler);

		// Set up the onClick listener for the imagebutton
		mImageButtonDates = findViewById(R.id.main_activity_imagebutton_dates);
		mImageButtonDates.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				Intent intent = new Intent(mImageButtonDates.getContext(), DatesActivity.class);
				startActivity(intent);
			}
		});

		// Set up the onClick listener for the imagebutton
		ImageButton imageButtonDownload = findViewById(R.id.main_activity_imagebutton_download);
		imageButtonDownload.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				download();
			}
		});

		// Set up the onClick listener for the imagebutton
		ImageButton imageButtonDisposition = findViewById(R.id.main_activity_imagebutton_disposition);
		imageButtonDisposition.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				disposition();
			}
		});

		// Set up the onClick listener for the imagebutton
		mImageButtonSettings = findViewById(R.id.main_activity_imagebutton_settings);
		mImageButtonSettings.setOnClickListener(new OnClickListener()
		{
			public void onClick(View view)
			{
				Intent intent = new Intent(mImageButtonSettings.getContext(), SettingsActivity.class);
				startActivity(intent);
			}
		});

		// Initialize download dialog
		mDownloadDialog = new ProgressDialog(this);
		mDownloadDialog.setTitle("Download");
		mDownloadDialog.setIcon(R.drawable.ic_action_download);
		// Back and outside touches cannot close it; the negative button only opens the confirm
		// dialog while the service keeps running.
		mDownloadDialog.setCancelable(false);
		mDownloadDialog.setCanceledOnTouchOutside(false);
		mDownloadDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, ResourcesHelper.getString(this, R.string.cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// While this prompt shows, the next MESSAGE_STATE_CHANGE hides the progress dialog
				// instead of updating it.
				mDownloadCancelDialog.show();
			}
		});

		// Initialize download-cancel dialog
		AlertDialog.Builder downloadCancelDialogBuilder = new AlertDialog.Builder(this);
		downloadCancelDialogBuilder.setTitle("Download abbrechen");
		downloadCancelDialogBuilder.setMessage("Soll der Download wirklich abgebrochen werden?");
		downloadCancelDialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
		downloadCancelDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Cancel the actual download
				if (mRemoteDownloadService != null)
				{
					mRemoteDownloadService.cancel();
				}
			}
		});
		// No reopens the progress dialog for the service's current state; operation -1 makes
		// vehicle and card states show their generic text, since the last operation is not kept.
		downloadCancelDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Set up the download dialog again
				showDownloadDialog(mRemoteDownloadService.getState(), -1, -1);
			}
		});
		mDownloadCancelDialog = downloadCancelDialogBuilder.create();
		mDownloadCancelDialog.setCancelable(false);
		mDownloadCancelDialog.setCanceledOnTouchOutside(false);

		// Initialize download-error dialog
		AlertDialog.Builder downloadErrorDialogBuilder = new AlertDialog.Builder(this);
		downloadErrorDialogBuilder.setTitle("Fehler");
		downloadErrorDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
		// A null listener means OK only dismisses the dialog.
		downloadErrorDialogBuilder.setPositiveButton(R.string.ok, null);
		mDownloadErrorDialog = downloadErrorDialogBuilder.create();
		mDownloadErrorDialog.setCancelable(false);
		// The error dialog is reused; both showDownloadErrorDialog overloads replace its message
		// before showing it.
		mDownloadErrorDialog.setCanceledOnTouchOutside(false);

		mNotificationId = 0;

		// Update preferences
		updatePreferences();

		// Set up the "JobSynchronizationScheduler"
		JobSynchronizationSchedulerAlarmManager.set(this, false);
	}

	/**
	 * Migrates the default settings step by step using an int "version" key; a missing key reads
	 * as 0, so fresh installs run every step. Each step writes its new version and its changes
	 * through one editor. The local counter lets version 0 fall into the 1 to 2 step in the same
	 * call, ending at 2; version 2 or higher changes nothing.
	 */
	private void updatePreferences()
	{
		int sharedPreferencesVersion;
		SharedPreferences.Editor editor;
		String sharedPreferenceValue;

		// store the current shared preferences version in a local variable
		sharedPreferencesVersion = mSharedPreferences.getInt("version", 0);

		/* update the shared preferences version #0 -> #1
		 *  - set the default value of the telematics-authorisation-server address
		 *  - change the telematics-authorisation-server port from 9003 (or none) to 9005
		 */
		if (sharedPreferencesVersion == 0)
		{
			editor = mSharedPreferences.edit();
			editor.putInt("version", 1);

			// Only a missing address gets the default; an existing value, even an empty one, is
			// kept.
			sharedPreferenceValue = mSharedPreferences.getString("preference_key_telematicsAuthorisationServerSettings_address", null);
			if (sharedPreferenceValue == null)
			{
				editor.putString("preference_key_telematicsAuthorisationServerSettings_address", "authserver.example");
			}

			// The port is stored as a string: missing becomes "9005", "9003" becomes "9005", and
			// others such as "9010" stay; an existing value must parse as an int or parseInt
			// throws here.
			sharedPreferenceValue = mSharedPreferences.getString("preference_key_telematicsAuthorisationServerSettings_port", null);
			if (sharedPreferenceValue == null)
			{
				editor.putString("preference_key_telematicsAuthorisationServerSettings_port", "9005");
			}
			else if (Integer.parseInt(sharedPreferenceValue) == 9003)
			{
				editor.putString("preference_key_telematicsAuthorisationServerSettings_port", "9005");
			}

			// apply writes to disk asynchronously but updates the in-memory values at once, so
			// later reads already see version 1.
			editor.apply();
			sharedPreferencesVersion = 1;
		}

		/* update the shared preferences version #1 -> #2
		 *  - add new disposition setting: "timeInUTC"
		 */
		if (sharedPreferencesVersion == 1)
		{
			editor = mSharedPreferences.edit();
			editor.putInt("version", 2);

			// contains keeps any value the user already chose, true or false.
			if(!mSharedPreferences.contains("preference_key_dispositionSettings_timeInUTC"))
			{
				editor.putBoolean("preference_key_dispositionSettings_timeInUTC", false);
			}

			editor.apply();
		}
	}

	/**
	 * Starts the file transfer service when its state is 0 and offers to restart a request that
	 * onPause recorded. This runs after onCreate and on every return to the foreground, so the
	 * prompt appears each time a record exists.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		// Start the FileTransferService
		if (mFileTransferService != null)
		{
			if (mFileTransferService.getState() == 0)
			{
				mFileTransferService.start();
			}
		}

		// Check if there is an "old" download to continue
		int downloadFunction = mPreferences.getInt("DOWNLOAD_FUNCTION", 0);
		// A stored function of 0, or no record, skips the prompt; the address is checked only when
		// the user answers yes.
		if (downloadFunction != 0)
		{
			AlertDialog downloadResumeDialog = createDialog(ResourcesHelper.getString(this, R.string.notice), "Der letzte Download wurde abgebrochen.\nMöchten Sie ihn jetzt neu starten?", android.R.drawable.ic_menu_help);
			downloadResumeDialog.setCancelable(false);
			downloadResumeDialog.setCanceledOnTouchOutside(false);
			downloadResumeDialog.setButton(AlertDialog.BUTTON_POSITIVE, ResourcesHelper.getString(this, R.string.yes), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Get the stored data
					String bluetoothDeviceAddress = mPreferences.getString("BLUETOOTH_DEVICE_ADDRESS", null);
					// Values are read again at click time and cleared before restarting, so the
					// record is gone even if the restart stops at the Bluetooth prompt or finds no
					// device.
					int downloadFunction = mPreferences.getInt("DOWNLOAD_FUNCTION", 0);

					// Reset the preferences
					clearPreferences();

					// A record without an address is dropped without retrying.
					if (bluetoothDeviceAddress != null && downloadFunction > 0)
					{
						// Repeat the download/disposition
						if (downloadFunction == DOWNLOAD_FUNCTION_DOWNLOAD)
						{
							download(bluetoothDeviceAddress);
						}
						else if (downloadFunction == DOWNLOAD_FUNCTION_DISPOSITION)
						{
							disposition(bluetoothDeviceAddress);
						}
					}
				}
			});
			downloadResumeDialog.setButton(AlertDialog.BUTTON_NEGATIVE, ResourcesHelper.getString(this, R.string.no), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Reset the preferences
					SharedPreferences.Editor editor = mPreferences.edit();
					// Only these two keys are removed; in this class the activity-private file
					// only ever receives these two keys.
					editor.remove("DOWNLOAD_FUNCTION");
					editor.remove("BLUETOOTH_DEVICE_ADDRESS");
					editor.apply();
				}
			});
			downloadResumeDialog.show();
		}
	}

	/**
	 * Replaces any old resume record with one for the running request, then cancels both services.
	 * clearPreferences runs first so a request that is only connecting or already done leaves no
	 * record, and savePreferences reads the service's address before cancel is called.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		clearPreferences();

		// Cancel the active download
		if (mRemoteDownloadService != null)
		{
			// DOWNLOADING, CARD and VEHICLE are recorded for resume; CONNECTING, CONNECTED, DONE
			// and any other non-idle state are cancelled without a record.
			if (mRemoteDownloadService.getState() != RemoteDownloadService.STATE_IDLE)
			{
				// Remember the download so it can be resumed
				if (mRemoteDownloadService.getState() == RemoteDownloadService.STATE_DOWNLOADING || //
						mRemoteDownloadService.getState() == RemoteDownloadService.STATE_CARD || //
						mRemoteDownloadService.getState() == RemoteDownloadService.STATE_VEHICLE)
				{
					savePreferences();
				}
				mRemoteDownloadService.cancel();
			}
		}

		// Stop the active file transfer
		if (mFileTransferService != null)
		{
			// State 0 is the one onResume starts from; any other state is cancelled here.
			if (mFileTransferService.getState() != 0)
			{
				mFileTransferService.cancel();
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		if (mDownloadDialog != null)
		{
			// Dismissing here keeps the hidden progress dialog from outliving the activity's
			// window.
			mDownloadDialog.dismiss();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		boolean returnValue = false;
		switch (item.getItemId())
		{
			// Returning true marks the info item as handled; other items go to the framework.
			case R.id.menu_main_action_info:
				showInfoDialog();
				returnValue = true;
				break;
			default:
				returnValue = super.onOptionsItemSelected(item);
				break;
		}
		return returnValue;
	}

	/**
	 * On RESULT_OK the request that checkBluetoothEnabled interrupted runs again with the saved
	 * function and address; any function other than disposition, including the initial 0, retries
	 * as a download. On refusal nothing further happens.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_ENABLE_BLUETOOTH:
				// When the request to enable Bluetooth returns
				if (resultCode == Activity.RESULT_OK)
				{
					// Carry on with the download or disposition that asked for it
					if (mDownloadFunction == DOWNLOAD_FUNCTION_DISPOSITION)
					{
						disposition(mBluetoothDeviceAddress);
					}
					else
					{
						download(mBluetoothDeviceAddress);
					}
				}
				break;
		}
	}

	/**
	 * A null address makes download use the first compatible bonded device.
	 */
	private void download()
	{
		download(null);
	}

	/**
	 * Stores the function and address first, so onActivityResult can repeat this exact call after
	 * the user enables Bluetooth. Settings are read again at each call.
	 */
	private void download(String bluetoothDeviceAddress)
	{
		mDownloadFunction = DOWNLOAD_FUNCTION_DOWNLOAD;
		mBluetoothDeviceAddress = bluetoothDeviceAddress;

		boolean downloadVehicle = mSharedPreferences.getBoolean("preference_key_downloadSettings_vehicle", false);
		boolean downloadVehicleDetailedSpeed = mSharedPreferences.getBoolean("preference_key_downloadSettings_vehicleDetailedSpeed", false);
		// Card defaults to on and vehicle to off, so untouched settings fetch only the card.
		boolean downloadCard = mSharedPreferences.getBoolean("preference_key_downloadSettings_card", true);
		String authorisationServerAddress = mSharedPreferences.getString("preference_key_telematicsAuthorisationServerSettings_address", null);
		// A missing port falls back to "0"; the stored string must hold an int or parseInt throws.
		int authorisationServerPort = Integer.parseInt(mSharedPreferences.getString("preference_key_telematicsAuthorisationServerSettings_port", "0"));

		// Checked before Bluetooth, so an empty selection shows an error without asking to enable
		// Bluetooth.
		if (!downloadVehicle && !downloadCard)
		{
			showDownloadErrorDialog("Es wurden keine Daten für den Download ausgewählt");
		}
		else if (checkBluetoothEnabled())
		{
			BluetoothDevice bluetoothDevice = null;
			if (bluetoothDeviceAddress != null)
			{
				bluetoothDevice = getCompatibleBondedDeviceByAddress(bluetoothDeviceAddress);
			}
			else
			{
				bluetoothDevice = getCompatibleBondedDevice();
			}

			if (bluetoothDevice == null)
			{
				showCompatibleDeviceNotFoundDialog();
			}
			else
			{
				mRemoteDownloadService.setAuthorisationServerAddress(authorisationServerAddress);
				mRemoteDownloadService.setAuthorisationServerPort(authorisationServerPort);
				// The second argument is true here; disposition passes false and fixes the vehicle
				// and detailed-speed flags to false and card to true.
				mRemoteDownloadService.download(bluetoothDevice, true, downloadVehicle, downloadVehicleDetailedSpeed, downloadCard);
			}
		}
	}

	private void disposition()
	{
		disposition(null);
	}

	/**
	 * Same flow as download without the selection check; success later opens DispositionActivity
	 * through mHandler.
	 */
	private void disposition(String bluetoothDeviceAddress)
	{
		mDownloadFunction = DOWNLOAD_FUNCTION_DISPOSITION;
		mBluetoothDeviceAddress = bluetoothDeviceAddress;

		String authorisationServerAddress = mSharedPreferences.getString("preference_key_telematicsAuthorisationServerSettings_address", null);
		int authorisationServerPort = Integer.parseInt(mSharedPreferences.getString("preference_key_telematicsAuthorisationServerSettings_port", "0"));

		if (checkBluetoothEnabled())
		{
			BluetoothDevice bluetoothDevice = null;
			if (bluetoothDeviceAddress != null)
			{
				bluetoothDevice = getCompatibleBondedDeviceByAddress(bluetoothDeviceAddress);
			}
			else
			{
				bluetoothDevice = getCompatibleBondedDevice();
			}

			if (bluetoothDevice == null)
			{
				showCompatibleDeviceNotFoundDialog();
			}
			else
			{
				mRemoteDownloadService.setAuthorisationServerAddress(authorisationServerAddress);
				mRemoteDownloadService.setAuthorisationServerPort(authorisationServerPort);
				mRemoteDownloadService.download(bluetoothDevice, false, false, false, true);
			}
		}
	}

	/**
	 * Returns true only when the adapter is already on; otherwise it launches the system enable
	 * request and returns false, leaving the retry to onActivityResult.
	 */
	private boolean checkBluetoothEnabled()
	{
		boolean returnValue = true;

		if (!mBluetoothAdapter.isEnabled())
		{
			Intent requestIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(requestIntent, REQUEST_ENABLE_BLUETOOTH);
			returnValue = false;
		}

		return returnValue;
	}

	/**
	 * Returns the first bonded device the set yields whose name contains either marker substring,
	 * or null when none matches or nothing is paired.
	 */
	private BluetoothDevice getCompatibleBondedDevice()
	{
		BluetoothDevice returnValue = null;

		// Get a set of currently paired devices
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

		// Get a handle to the first compatible Bluetooth device available
		if (pairedDevices.size() > 0)
		{
			for (BluetoothDevice pairedDevice : pairedDevices)
			{
				// getName() returns null while a device's name is not available.
				String pairedDeviceName = pairedDevice.getName();
				if (pairedDeviceName != null && (pairedDeviceName.contains("TIS_TRAK") || pairedDeviceName.contains("TIS KLIF")))
				{
					returnValue = pairedDevice;
					break;
				}
			}
		}

		return returnValue;
	}

	/**
	 * Same name filter as getCompatibleBondedDevice plus an exact, case-sensitive address match; a
	 * bonded device at that address with another name is not returned.
	 */
	private BluetoothDevice getCompatibleBondedDeviceByAddress(String bluetoothDeviceAddress)
	{
		BluetoothDevice returnValue = null;

		// Get a set of currently paired devices
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

		// Get a handle to the first compatible Bluetooth device with the given address
		if (pairedDevices.size() > 0)
		{
			for (BluetoothDevice pairedDevice : pairedDevices)
			{
				String pairedDeviceName = pairedDevice.getName();
				String pairedDeviceAddress = pairedDevice.getAddress();
				if (pairedDeviceName != null && (pairedDeviceName.contains("TIS_TRAK") || pairedDeviceName.contains("TIS KLIF")))
				{
					if (pairedDeviceAddress.equals(bluetoothDeviceAddress))
					{
						returnValue = pairedDevice;
						break;
					}
				}
			}
		}

		return returnValue;
	}

	/**
	 * Uses the resource-id createDialog overload and adds no buttons, leaving the dialog
	 * cancelable so back closes it.
	 */
	private void showCompatibleDeviceNotFoundDialog()
	{
		AlertDialog compatibleDeviceNotFoundDialog = createDialog(R.string.activity_main_dialog_compatible_device_not_found_title, //
				R.string.activity_main_dialog_compatible_device_not_found_message, //
				android.R.drawable.ic_dialog_alert);
		compatibleDeviceNotFoundDialog.show();
	}

	/**
	 * Falls back to name "1.0" and code 1 when the package lookup throws; the format string
	 * receives the name, then the code.
	 */
	private void showInfoDialog()
	{
		String versionName = "1.0";
		int versionCode = 1;

		try
		{
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			versionName = packageInfo.versionName;
			versionCode = packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		AlertDialog infoDialog = createDialog(ResourcesHelper.getString(this, R.string.activity_main_dialog_info_title), //
				String.format(ResourcesHelper.getString(this, R.string.activity_main_dialog_info_message), versionName, versionCode), //
				android.R.drawable.ic_dialog_info);
		infoDialog.show();
	}

	/**
	 * Maps a service state, sub-operation and data value to a message and shows the progress
	 * dialog. Vehicle operations not listed, such as 6, and any operation of 0 or less fall back
	 * to the generic vehicle text; the card state singles out only operation 7.
	 */
	private void showDownloadDialog(int state, int operation, long data)
	{
		SimpleDateFormat simpleDateFormat = null;
		Calendar calendar = null;

		String message = null;
		switch (state)
		{
			case RemoteDownloadService.STATE_CONNECTING:
				message = "Verbindung wird hergestellt...";
				break;
			case RemoteDownloadService.STATE_CONNECTED:
				message = "Verbindung wurde hergestellt...";
				break;
			case RemoteDownloadService.STATE_DOWNLOADING:
				message = "Daten werden heruntergeladen...";
				break;
			case RemoteDownloadService.STATE_VEHICLE:
				if (operation > 0)
				{
					switch (operation)
					{
						case 1:
							message = "Daten der Fahrzeugeinheit (Überblick) werden heruntergeladen...";
							break;
						case 2:
							if (data > 0)
							{
								calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
								// data counts seconds; times 1000 gives the milliseconds Calendar
								// expects, e.g. 86400 becomes 86400000.
								calendar.setTimeInMillis(data * 1000);
								simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);
								message = String.format("Daten der Fahrzeugeinheit (Aktivitäten vom %s) werden heruntergeladen...", simpleDateFormat.format(calendar.getTime()));
							}
							else
							{
								message = "Daten der Fahrzeugeinheit (Aktivitäten) werden heruntergeladen...";
							}
							break;
						case 3:
							message = "Daten der Fahrzeugeinheit (Ereignisse und Störungen) werden heruntergeladen...";
							break;
						case 4:
							message = "Daten der Fahrzeugeinheit (detaillierte Geschwindigkeiten) werden heruntergeladen...";
							break;
						case 5:
							message = "Daten der Fahrzeugeinheit (technische Daten) werden heruntergeladen...";
							break;
						case 7:
							message = "Remote-Authentifizerung zum Herunterladen der Fahrzeugeinheit wird durchgeführt...";
							break;
						default:
							message = "Daten der Fahrzeugeinheit werden heruntergeladen...";
							break;
					}
				}
				else
				{
					message = "Daten der Fahrzeugeinheit werden heruntergeladen...";
				}
				break;
			case RemoteDownloadService.STATE_CARD:
				if (operation > 0)
				{
					switch (operation)
					{
						case 7:
							message = "Remote-Authentifizerung zum Herunterladen der Fahrerkarte wird durchgeführt...";
							break;
						default:
							message = "Daten der Fahrerkarte werden heruntergeladen...";
							break;
					}
				}
				else
				{
					message = "Daten der Fahrerkarte werden heruntergeladen...";
				}
				break;
			case RemoteDownloadService.STATE_DONE:
				message = "Daten wurden heruntergeladen...";
				break;
		}
		// Any other state leaves message null, and the dialog then shows no text.
		mDownloadDialog.setMessage(message);
		mDownloadDialog.show();
	}

	/**
	 * Called for idle and done states and while the cancel prompt is showing.
	 */
	private void hideDownloadDialog()
	{
		if (mDownloadDialog != null)
		{
			// hide() keeps the dialog so it can be shown again; onDestroy dismisses it.
			mDownloadDialog.hide();
		}
	}

	/**
	 * Type 1 gives the vehicle text; type 2 picks card texts for codes 0x50 and 0xfa or a general
	 * card text; any other type gets the general text. Each type-2 branch shows the dialog and
	 * returns itself, so control never falls from the inner switch into the outer default.
	 */
	private void showDownloadErrorDialog(int downloadType, int downloadErrorCode)
	{
		String message = null;
		switch (downloadType)
		{
			case 1:
				message = String.format("Fehler beim Herunterladen der Fahrzeugeinheit (0x%s)", ByteHelper.hexEncode(downloadErrorCode));
				break;
			case 2:
				switch (downloadErrorCode)
				{
					case 0x50:
						message = String.format("Fehler beim Herunterladen der Fahrerkarte (0x%s):\n" + //
								"\n" + //
								"Mögliche Ursachen:\n" + //
								"a) Die Fahrerkarte ist an der Fahrzeugeinheit noch nicht angemeldet\n" + //
								"b) Es sind zwei Fahrerkarten in die Fahrzeugeinheit gesteckt\n" + //
								"\n" + //
								"Lösung:\n" + //
								"a) Warten Sie einen Moment und starten den Vorgang dann erneut\n" + //
								"b) Entfernen Sie eine der beiden Fahrerkarten und starten den Vorgang dann erneut", //
								ByteHelper.hexEncode(downloadErrorCode));
						mDownloadErrorDialog.setMessage(message);
						mDownloadErrorDialog.show();
						return;
					case 0xfa:
						message = String.format("Fehler beim Herunterladen der Fahrerkarte (0x%s):\n" + //
								"\n" + //
								"Es ist keine Fahrerkarte gesteckt", //
								ByteHelper.hexEncode(downloadErrorCode));
						mDownloadErrorDialog.setMessage(message);
						mDownloadErrorDialog.show();
						return;
					default:
						message = String.format("Fehler beim Herunterladen der Fahrerkarte (0x%s)", ByteHelper.hexEncode(downloadErrorCode));
						mDownloadErrorDialog.setMessage(message);
						mDownloadErrorDialog.show();
						return;
				}
			default:
				message = String.format("Fehler beim Herunterladen (0x%s)", ByteHelper.hexEncode(downloadErrorCode));
				break;
		}
		mDownloadErrorDialog.setMessage(message);
		mDownloadErrorDialog.show();
	}

	/**
	 * Used for checks made before any device contact, such as an empty download selection.
	 */
	private void showDownloadErrorDialog(String message)
	{
		mDownloadErrorDialog.setMessage(message);
		mDownloadErrorDialog.show();
	}

	/**
	 * An icon id of 0 leaves the dialog without an icon; callers may add buttons to the returned
	 * dialog before showing it.
	 */
	private AlertDialog createDialog(String title, String message, int iconResourceId)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(title).setMessage(message);
		if (iconResourceId != 0)
		{
			alertDialogBuilder.setIcon(iconResourceId);
		}
		return alertDialogBuilder.create();
	}

	/**
	 * Resource-id twin of the String overload; title and message are resolved from resources by
	 * the builder.
	 */
	private AlertDialog createDialog(int titleId, int messageId, int iconResourceId)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(titleId).setMessage(messageId);
		if (iconResourceId != 0)
		{
			alertDialogBuilder.setIcon(iconResourceId);
		}
		return alertDialogBuilder.create();
	}

	/**
	 * Wipes the whole activity-private file with a synchronous commit, so the record is gone
	 * before onPause continues; returns commit's success flag.
	 */
	private boolean clearPreferences()
	{
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.clear();
		return editor.commit();
	}

	/**
	 * Records the service's current device address and mDownloadFunction, the two values onResume
	 * reads back; commit finishes the write before onPause calls cancel.
	 */
	private boolean savePreferences()
	{
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString("BLUETOOTH_DEVICE_ADDRESS", mRemoteDownloadService.getBluetoothDeviceAddress());
		editor.putInt("DOWNLOAD_FUNCTION", mDownloadFunction);
		return editor.commit();
	}

	/**
	 * Post-increment returns the current value and then advances it: 0, then 1, then 2.
	 */
	private int getNotificationId()
	{
		return mNotificationId++;
	}
}
