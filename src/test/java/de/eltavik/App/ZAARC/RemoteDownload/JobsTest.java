/*
 * Runs the app's user-facing jobs under Robolectric: the download, the disposition, the dates and
 * settings screens, the background job sync and the file transfer, driven as a user would by
 * building screens, clicking buttons, answering dialogs or sending the alarm broadcast. Most tests
 * first build a Phone, which supplies the Bluetooth box, its card and the server folder. start
 * then sets up MainActivity, and waitIdle steps the main looper until the activity's download and
 * transfer services report state 0. Outcomes are read back from shown dialogs, posted
 * notifications, files saved in the box's working folder, the SQLite tables and the files the
 * server side writes into the Phone's server folder. Settings are preset in the default
 * SharedPreferences before start, since the activity reads and migrates them as it comes up.
 */
package de.eltavik.App.ZAARC.RemoteDownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import de.eltavik.App.ZAARC.RemoteDownload.Data.DownloadDate;
import de.eltavik.App.ZAARC.RemoteDownload.Data.JobsDataSource;
import de.eltavik.App.ZAARC.RemoteDownload.Data.LogMessage;
import de.eltavik.App.ZAARC.RemoteDownload.Data.LogMessagesDataSource;
import de.eltavik.App.ZAARC.RemoteDownload.Data.SQLiteHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Helpers.CobsHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Helpers.ExternalStorageHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Schedulers.JobSynchronizationScheduler;
import de.eltavik.App.ZAARC.RemoteDownload.Services.FileTransferService;
import de.eltavik.App.ZAARC.RemoteDownload.Services.RemoteDownloadService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import standins.Phone;
import standins.SharedBluetoothSocketShadow;

/**
 * The app's jobs, started as a user starts them, against the TIS box and telematics server
 * stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SharedBluetoothSocketShadow.class)
public class JobsTest {
	/**
	 * The box data folder, the card file and the server folder handed to Phone. CARD is also the
	 * expected content of the saved card file. Tests pass null for the card to have no card
	 * inserted, and null for the server to have it down.
	 */
	private static final File BOX = new File("stubs/data/box");
	private static final File CARD = new File("stubs/data/box/card");
	private static final File SERVER = new File("stubs/data/server");
	/**
	 * The box's Bluetooth name. A Phone given another name, such as "Kopfhoerer", leaves the app
	 * without a box and shows the not-found dialog.
	 */
	private static final String BOX_NAME = "TIS_TRAK_TACHO_0001";

	/**
	 * Set by start, or directly by the sync tests; tearDown shuts it down after each test.
	 */
	private Phone mPhone;
	/**
	 * Kept so tests can pause, stop, restart and resume the same MainActivity to reach its
	 * lifecycle paths.
	 */
	private ActivityController<MainActivity> mMain;

	@After
	public void tearDown() throws IOException {
		// JUnit makes a new instance for each test, so mPhone stays null in tests that build no
		// Phone, such as the dates and frame tests.
		if (mPhone != null) mPhone.shutdown();
	}

	private MainActivity start(Phone phone) {
		// Stored before the activity is built, so tearDown shuts the Phone down even when setup
		// throws. setup runs create, start and resume, so the activity is fully up when this
		// returns.
		mPhone = phone;
		mMain = Robolectric.buildActivity(MainActivity.class).setup();
		return mMain.get();
	}

	/**
	 * The app's default preferences, the same store the settings screen writes to, as the settings
	 * test checks after ticking the vehicle box.
	 */
	private static SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Runs the main looper until no download or file transfer runs (or the box holds). */
	private void waitIdle(MainActivity main) throws InterruptedException {
		// Read by reflection, so renaming these MainActivity fields breaks every test that waits.
		// The service objects are fetched once, so they must already exist after setup, or
		// getState below throws a NullPointerException.
		RemoteDownloadService download = ReflectionHelpers.getField(main, "mRemoteDownloadService");
		FileTransferService transfer = ReflectionHelpers.getField(main, "mFileTransferService");
		// At most 1000 rounds of idling and a 20 ms sleep, about 20 seconds of sleeping, before
		// the AssertionError below. The sleeps let work done outside the main looper move on,
		// since idle only runs tasks already queued on it.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// A download counts as done at state 0 or while the box holds, so holdAfter lets a
			// test stop mid-download with the progress dialog up. The transfer must be at state 0
			// either way.
			if ((download.getState() == 0 || mPhone.box.isHolding()) && transfer.getState() == 0) {
				// One more short sleep and idle after the condition holds, so messages posted just
				// as the services finished still get handled before the test asserts.
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("the app did not become idle");
	}

	private static AlertDialog latestDialog() {
		// ShadowDialog records every dialog shown in this test, including ones since dismissed.
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// Walks from the newest backwards and skips dismissed dialogs and ones that are not
		// AlertDialogs. It returns null when none is showing, so callers that use the result
		// directly fail with a NullPointerException rather than an assertion message.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing() && dialogs.get(i) instanceof AlertDialog) return (AlertDialog) dialogs.get(i);
		}
		return null;
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Runs what the click queued on the main looper, such as a dismiss or the next dialog,
		// before the caller looks at dialogs again.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message(Dialog dialog) {
		// The platform message view exists only for a dialog with a message set; otherwise
		// findViewById gives null and getText throws.
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	private static List<Notification> notifications() {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Every notification the shadow manager holds at this moment. The download tests compare
		// this count with the number of saved files, one notification each.
		return shadowOf(manager).getAllNotifications();
	}

	private static String text(Notification notification) {
		// EXTRA_TEXT must be set, otherwise toString throws on null.
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private static File[] boxFiles() {
		// Only plain files count, so the subfolder that sent files move to is left out. A missing
		// folder makes listFiles return null, which is turned into an empty array so length checks
		// read 0.
		File[] files = new File(ExternalStorageHelper.getWorkingDirectory(), "001122334455").listFiles(File::isFile);
		return files == null ? new File[0] : files;
	}

	/** Pairs a second device, whose name is not available, before the box. */
	private void pairNamelessDevice() {
		android.bluetooth.BluetoothAdapter adapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
		// LinkedHashSet keeps insertion order, so the nameless device comes before the box when
		// the bonded devices are walked. mPhone must be set first, since its device goes into the
		// set.
		shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(List.of(adapter.getRemoteDevice("66:77:88:99:AA:BB"), mPhone.device)));
	}

	/**
	 * Only the vehicle box is ticked; the card box is on by default, as the settings test shows,
	 * so both get downloaded.
	 */
	private static void vehicleAndCard() {
		settings().edit().putBoolean("preference_key_downloadSettings_vehicle", true).commit();
	}

	@Test
	public void startShowsTheMainScreenMigratesTheSettingsAndArmsTheSync() throws Exception {
		MainActivity main = start(new Phone());
		for (int id : new int[] { R.id.main_activity_imagebutton_dates, R.id.main_activity_imagebutton_download,
				R.id.main_activity_imagebutton_disposition, R.id.main_activity_imagebutton_settings }) {
			assertNotNull(main.findViewById(id));
		}
		assertNotNull(main.getActionBar());
		// On empty preferences the first start writes version 2, the disposition key, and the
		// server address and port.
		assertEquals(2, settings().getInt("version", 0));
		assertTrue(settings().contains("preference_key_dispositionSettings_timeInUTC"));
		assertEquals("authserver.example", settings().getString("preference_key_telematicsAuthorisationServerSettings_address", null));
		assertEquals("9005", settings().getString("preference_key_telematicsAuthorisationServerSettings_port", null));
		// The next alarm must repeat every fifteen minutes. If start armed none, the result is
		// null and the test throws.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarm.interval);
	}

	@Test
	public void migrationMovesTheOldPortAndKeepsAUsersAddress() throws Exception {
		// An old port and a user's own address are preset. The start must replace the port with
		// 9005 and leave the address alone.
		settings().edit().putString("preference_key_telematicsAuthorisationServerSettings_port", "9003")
				.putString("preference_key_telematicsAuthorisationServerSettings_address", "auth.firma.example").commit();
		start(new Phone());
		assertEquals("9005", settings().getString("preference_key_telematicsAuthorisationServerSettings_port", null));
		assertEquals("auth.firma.example", settings().getString("preference_key_telematicsAuthorisationServerSettings_address", null));
	}

	@Test
	public void infoShowsTheVersion() throws Exception {
		MainActivity main = start(new Phone());
		// The info item of the options menu opens the version dialog.
		shadowOf(main).clickMenuItem(R.id.menu_main_action_info);
		AlertDialog dialog = latestDialog();
		assertEquals("Version: 1.0\nVersionscode: 1", message(dialog));
		// Back dismisses it.
		dialog.onBackPressed();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void settingsShowTheValuesAndAChangeLandsUnderTheKeyTheDownloadReads() throws Exception {
		MainActivity main = start(new Phone());
		main.findViewById(R.id.main_activity_imagebutton_settings).performClick();
		// Robolectric only records the started intent, so the settings screen is built by hand
		// from it.
		Intent intent = shadowOf(main).getNextStartedActivity();
		SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertEquals("Einstellungen", settingsActivity.getTitle().toString());

		CheckBoxPreference card = (CheckBoxPreference) settingsActivity.findPreference("preference_key_downloadSettings_card");
		CheckBoxPreference vehicle = (CheckBoxPreference) settingsActivity.findPreference("preference_key_downloadSettings_vehicle");
		EditTextPreference port = (EditTextPreference) settingsActivity.findPreference("preference_key_telematicsAuthorisationServerSettings_port");
		// Defaults on a fresh install: card ticked, vehicle not, port 9005.
		assertTrue(card.isChecked());
		assertFalse(vehicle.isChecked());
		assertEquals("9005", port.getSummary().toString());
		assertNotNull(settingsActivity.findPreference("preference_key_downloadSettings_vehicleDetailedSpeed"));
		assertNotNull(settingsActivity.findPreference("preference_key_dispositionSettings_timeInUTC"));

		// Ticking the box writes straight to the default preferences under the key that
		// vehicleAndCard also sets.
		vehicle.setChecked(true);
		assertTrue(settings().getBoolean("preference_key_downloadSettings_vehicle", false));
	}

	@Test
	public void datesListsEachDueDateInTheOrderOfTheLastDownloads() throws Exception {
		SQLiteHelper helper = new SQLiteHelper(RuntimeEnvironment.getApplication());
		// The fourth argument is 1 on the vehicle row and 0 on the driver row, which the list
		// texts below show as vehicle unit and driver card. The card row is added second, but its
		// download time is 86400 seconds earlier, so it is listed first.
		helper.addDownloadDate(new DownloadDate(0, "WDB9634031L123456", "M-AB 4711", 1, 1765929600L)); // 17.12.2025
		helper.addDownloadDate(new DownloadDate(0, "DF00001234567000", "Mustermann, Max", 0, 1765843200L)); // 16.12.2025
		DatesActivity dates = Robolectric.buildActivity(DatesActivity.class).setup().get();
		ListView list = dates.findViewById(R.id.activity_dates_listview_dates);
		// One list entry per row, each with the due text, the name and the due date on three
		// lines.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Download der Fahrerkarte fällig\nMustermann, Max\n13.01.2026", list.getAdapter().getItem(0));
		assertEquals("Download der Fahrzeugeinheit fällig\nM-AB 4711\n17.03.2026", list.getAdapter().getItem(1));
	}

	@Test
	public void datesWithoutAnyShowTheNoticeWhoseOkClosesTheScreen() throws Exception {
		// With no rows in the table, the screen shows the notice at once, and its OK finishes the
		// screen.
		DatesActivity dates = Robolectric.buildActivity(DatesActivity.class).setup().get();
		AlertDialog dialog = latestDialog();
		assertEquals("Es sind keine Termine vorhanden da noch kein Download durchgeführt wurde", message(dialog));
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(dates.isFinishing());
	}

	@Test
	public void downloadSavesBothFilesNotifiesAndStoresTheDueDates() throws Exception {
		// Vehicle and card are both selected, so two files and two notifications are expected.
		vehicleAndCard();
		MainActivity main = start(new Phone());
		main.findViewById(R.id.main_activity_imagebutton_download).performClick();
		waitIdle(main);

		// One notification per saved file, with the vehicle's at index 0.
		assertEquals(2, notifications().size());
		assertTrue(text(notifications().get(0)).contains("Fahrzeugs M-AB 4711"));
		assertTrue(text(notifications().get(1)).contains("Fahrers Mustermann, Max"));
		File[] files = boxFiles();
		// Two files are saved in the box's folder. The card file is told by its C_ prefix, and the
		// other is the vehicle unit's.
		assertEquals(2, files.length);
		for (File file : files) {
			if (file.getName().startsWith("C_")) assertArrayEquals(Files.readAllBytes(CARD.toPath()), Files.readAllBytes(file.toPath()));
			// the VU file: each answer with its 76 TREP prefix, the overview first
			else assertEquals(0x7601, ((Files.readAllBytes(file.toPath())[0] & 0xff) << 8) | (Files.readAllBytes(file.toPath())[1] & 0xff));
		}
		// One due-date row per downloaded unit, each found by its number: the vehicle
		// identification number and the card number.
		List<DownloadDate> dates = new SQLiteHelper(main).getAllDownloadDates();
		assertEquals(2, dates.size());
		assertEquals("WDB9634031L123456", new SQLiteHelper(main).getDownloadDateByNumber("WDB9634031L123456").getNumber());
		assertEquals("Mustermann, Max", new SQLiteHelper(main).getDownloadDateByNumber("DF00001234567000").getName());

		// a second download updates the rows instead of adding new ones
		main.findViewById(R.id.main_activity_imagebutton_download).performClick();
		waitIdle(main);
		// Still two rows after the second run.
		assertEquals(2, new SQLiteHelper(main).getAllDownloadDates().size());
	}

	private static void assertArrayEquals(byte[] expected, byte[] actual) {
		// Only true or false is reported, so a failing comparison shows no bytes.
		assertTrue(Arrays.equals(expected, actual));
	}

	@Test
	public void aMessageStartingWithZeroCrossesTheBoxLinkWhole() throws IOException {
		// The message's first byte is 0. readFrame must still return the whole encoded frame from
		// the stream, and decoding it must give back all four bytes in order.
		byte[] message = { 0, 0x22, 0, 0x33 };
		byte[] frame = RemoteDownloadService.readFrame(new ByteArrayInputStream(CobsHelper.encode(message)));
		assertArrayEquals(message, CobsHelper.decode(frame));
	}

	@Test
	public void nothingSelectedShowsTheErrorDialog() throws Exception {
		// With the card unticked and the vehicle off by default, nothing is selected. The error
		// dialog is checked without waitIdle, so it must show straight from the click.
		settings().edit().putBoolean("preference_key_downloadSettings_card", false).commit();
		MainActivity main = start(new Phone());
		main.findViewById(R.id.main_activity_imagebutton_download).performClick();
		assertEquals("Es wurden keine Daten für den Download ausgewählt", message(latestDialog()));
	}

	@Test
	public void bluetoothOffAsksToTurnItOnAndAllowCarriesOn() throws Exception {
		// The false argument starts the phone with Bluetooth off, so the click first asks to turn
		// it on.
		MainActivity main = start(new Phone(BOX, CARD, BOX_NAME, false, SERVER));
		main.findViewById(R.id.main_activity_imagebutton_download).performClick();
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		// Bluetooth is switched on before the result is delivered, so the app finds it on when it
		// carries on.
		android.bluetooth.BluetoothAdapter.getDefaultAdapter().enable();
		shadowOf(main).receiveResult(request, android.app.Activity.RESULT_OK, null);
		waitIdle(main);
		// Default settings download only the card, giving one notification.
		assertEquals(1, notifications().size());

		// a disposition carries on as a disposition
		android.bluetooth.BluetoothAdapter.getDefaultAdapter().disable();
		main.findViewById(R.id.main_activity_imagebutton_disposition).performClick();
		request = shadowOf(main).getNextStartedActivityForResult().intent;
		android.bluetooth.BluetoothAdapter.getDefaultAdapter().enable();
		shadowOf(main).receiveResult(request, android.app.Activity.RESULT_OK, null);
		waitIdle(main);
		// The disposition ends by starting DispositionActivity and posts no notification, so the
		// count stays at 1.
		assertEquals(DispositionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, notifications().size());
	}

	@Test
	public void noPairedBoxShowsNotFound() throws Exception {
		// The box has another name, so the app finds no paired box and shows the not-found dialog
		// without waiting.
		MainActivity main = start(new Phone(BOX, CARD, "Kopfhoerer", true, SERVER));
		main.findViewById(R.id.main_activity_imagebutton_download).performClick();
		assertEquals("Gerät nicht gefunden", shadowOf(latestDialog()).getTitle().toString());
	}

	@Test
	public void refusalsReachTheErrorDialogWithTheirCode() throws Exception {
		// no card inserted: TREP 06 is refused with 0xFA
		MainActivity main = start(new Phone(BOX, null, BOX_NAME, true, SERVER));
		main.findViewById(R.id.main_activity_imagebutton_download).performClick();
		waitIdle(main);
		assertTrue(message(latestDialog()).contains("(0xFA):\n\nEs ist keine Fahrerkarte gesteckt"));
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void anAuthorisationServerThatIsDownLeavesTheVehicleUnitRefused() throws Exception {
		vehicleAndCard();
		// With a null server folder, the vehicle unit is refused with code 0x33 while the card is
		// still downloaded.
		MainActivity main = start(new Phone(BOX, CARD, BOX_NAME, true, null));
		main.findViewById(R.id.main_activity_imagebutton_download).performClick();
		waitIdle(main);
		assertEquals("Fehler beim Herunterladen der Fahrzeugeinheit (0x33)", message(latestDialog()));
		// the card needs no authentication
		assertEquals(1, notifications().size());
	}

	@Test
	public void dispositionDownloadsTheCardAndOpensTheDispositionScreen() throws Exception {
		MainActivity main = start(new Phone());
		main.findViewById(R.id.main_activity_imagebutton_disposition).performClick();
		waitIdle(main);
		// The disposition opens its screen instead of notifying. The screen is built by hand from
		// the recorded intent, which carries what the screen reads.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(DispositionActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(notifications().isEmpty());
		DispositionActivity disposition = Robolectric.buildActivity(DispositionActivity.class, intent).setup().get();
		assertEquals("Mustermann, Max", ((TextView) disposition.findViewById(R.id.driverNameTextView)).getText().toString());
		// The card number shows 14 characters, while the download test keys the driver's due-date
		// row by a 16-character number.
		assertEquals("DF000012345670", ((TextView) disposition.findViewById(R.id.driverCardNumberTextView)).getText().toString());
		assertEquals("M-AB 4711", ((TextView) disposition.findViewById(R.id.vehicleRegistrationIdentificationTextView)).getText().toString());
		assertFalse(((TextView) disposition.findViewById(R.id.activitiesUntilTextView)).getText().toString().isEmpty());
		assertFalse(((TextView) disposition.findViewById(R.id.weeklyDriveTimeActualTextView)).getText().toString().isEmpty());
	}

	@Test
	public void dispositionShowsAnotherCardAndAMissingFileGivesTheErrorThatCloses() throws Exception {
		// The screen reads the file named by the cardFilePath extra, so a second card file shows
		// its own driver and vehicle.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DispositionActivity.class).putExtra("cardFilePath", "stubs/data/card2");
		DispositionActivity disposition = Robolectric.buildActivity(DispositionActivity.class, intent).setup().get();
		assertEquals("Schmidt, Anna", ((TextView) disposition.findViewById(R.id.driverNameTextView)).getText().toString());
		assertEquals("HH-CD 99", ((TextView) disposition.findViewById(R.id.vehicleRegistrationIdentificationTextView)).getText().toString());

		// The overview file exists but is no card file, and the name is left empty.
		intent = new Intent(RuntimeEnvironment.getApplication(), DispositionActivity.class).putExtra("cardFilePath", "stubs/data/box/01_overview");
		disposition = Robolectric.buildActivity(DispositionActivity.class, intent).setup().get();
		assertEquals("", ((TextView) disposition.findViewById(R.id.driverNameTextView)).getText().toString());

		// A path with no file gives the error dialog, whose OK finishes the screen.
		intent = new Intent(RuntimeEnvironment.getApplication(), DispositionActivity.class).putExtra("cardFilePath", "stubs/data/none");
		disposition = Robolectric.buildActivity(DispositionActivity.class, intent).setup().get();
		AlertDialog dialog = latestDialog();
		assertEquals("Die Fahrerkartendatei wurde nicht gefunden", message(dialog));
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		assertTrue(disposition.isFinishing());
	}

	@Test
	public void cancelYesStopsTheDownloadAndNoShowsTheProgressAgain() throws Exception {
		MainActivity main = start(new Phone());
		// Makes the box hold mid-download, so waitIdle returns while the download still runs and
		// its progress dialog shows.
		mPhone.box.holdAfter(2);
		main.findViewById(R.id.main_activity_imagebutton_download).performClick();
		waitIdle(main);
		RemoteDownloadService download = ReflectionHelpers.getField(main, "mRemoteDownloadService");
		AlertDialog progress = ReflectionHelpers.getField(main, "mDownloadDialog");
		assertTrue(progress.isShowing());

		// Cancel on the progress dialog opens the cancel question; No closes it and brings the
		// progress back.
		click(progress, AlertDialog.BUTTON_NEGATIVE);
		AlertDialog cancel = latestDialog();
		click(cancel, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(progress.isShowing());

		click(progress, AlertDialog.BUTTON_NEGATIVE);
		// Yes cancels. The box is released only afterwards, so the cancel is made while the
		// download still waits on the box; it then ends at state 0 with no notification.
		click(cancel, AlertDialog.BUTTON_POSITIVE);
		mPhone.box.release();
		waitIdle(main);
		assertEquals(0, download.getState());
		assertFalse(progress.isShowing());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void leavingDuringADownloadOffersToRestartItWithTheSameBox() throws Exception {
		MainActivity main = start(new Phone());
		// The nameless device is paired before the box, so the restart has to pick the box again,
		// not the first paired device.
		pairNamelessDevice();
		mPhone.box.holdAfter(2);
		main.findViewById(R.id.main_activity_imagebutton_download).performClick();
		waitIdle(main);
		// The download is left while the box holds, and the box is released before the activity
		// comes back. On resume, the app asks to restart the aborted download.
		mMain.pause().stop();
		mPhone.box.release();
		mMain.restart().start().resume();
		AlertDialog resume = latestDialog();
		assertEquals("Der letzte Download wurde abgebrochen.\nMöchten Sie ihn jetzt neu starten?", message(resume));
		click(resume, AlertDialog.BUTTON_POSITIVE);
		waitIdle(main);
		// Yes restarts it, and its card download ends with one notification.
		assertEquals(1, notifications().size());
	}

	private void runSync() throws InterruptedException {
		// The alarm's broadcast goes to the start receiver, which must start
		// JobSynchronizationScheduler. Robolectric only records that start, so the service is
		// built from the recorded intent and given one start command.
		Intent alarm = new Intent(RuntimeEnvironment.getApplication(), de.eltavik.App.ZAARC.RemoteDownload.Schedulers.JobSynchronizationSchedulerStartReceiver.class);
		RuntimeEnvironment.getApplication().sendBroadcast(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(JobSynchronizationScheduler.class.getName(), started.getComponent().getClassName());
		ServiceController<JobSynchronizationScheduler> service = Robolectric.buildService(JobSynchronizationScheduler.class, started).create().startCommand(0, 1);
		// Up to 500 waits of 20 ms for stopSelf. The loop never idles the main looper, so a sync
		// run must finish and stop itself without main-looper tasks.
		for (int i = 0; i < 500 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(20);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void syncStoresTheJobsAndSendsTheLogMessages() throws Exception {
		// Bluetooth is off and the nameless device is paired ahead of the box, so the sync has to
		// switch Bluetooth on and find the box by itself.
		mPhone = new Phone(BOX, CARD, BOX_NAME, false, SERVER);
		pairNamelessDevice();
		runSync();
		JobsDataSource jobs = new JobsDataSource(RuntimeEnvironment.getApplication());
		jobs.open();
		// Jobs are stored per device type (9) and box id. Two are stored, and job 1001 asks for
		// remote authorisation.
		assertEquals(2, jobs.readJobs((byte) 9, "001122334455").size());
		assertTrue(jobs.readJob((byte) 9, "001122334455", 1001).getJobRemoteAuthorisation());
		jobs.close();
		// Bluetooth was off: turned on for the run and off again
		assertFalse(android.bluetooth.BluetoothAdapter.getDefaultAdapter().isEnabled());

		// the next run sends the two "job received" log messages, which the app then deletes
		runSync();
		// The server side writes each received log message as a line starting with its type.
		List<String> received = Files.readAllLines(new File(mPhone.serverFolder, "001122334455/log_messages.txt").toPath());
		assertEquals(2, received.size());
		assertTrue(received.get(0).startsWith("type=1 "));
		LogMessagesDataSource logMessages = new LogMessagesDataSource(RuntimeEnvironment.getApplication());
		logMessages.open();
		// Sent messages are removed from the table.
		assertTrue(logMessages.readLogMessages((byte) 9, "001122334455").isEmpty());
		logMessages.close();

		// a job the server no longer lists is deleted once the timestamp is newer
		File box = new File(mPhone.serverFolder, "001122334455");
		// Each line of the jobs file is one job, its id first. The new list holds only 1002, and
		// the update_timestamp in client.properties is raised so this run takes it.
		Files.writeString(new File(box, "jobs").toPath(), "1002 0 1766131200 0 0 0 0 0\n");
		Files.writeString(new File(box, "client.properties").toPath(), "update_timestamp=1766100000\nname=x\nmode=1\naddress=files.example\nport=9005\n");
		runSync();
		jobs.open();
		assertEquals(1, jobs.readJobs((byte) 9, "001122334455").size());
		assertNull(jobs.readJob((byte) 9, "001122334455", 1001));
		jobs.close();

		// 130 jobs: the count is unsigned
		StringBuilder many = new StringBuilder();
		// 130 lines. A count read as a signed byte would be 130 − 256 = −126, and the assert below
		// expects all 130.
		for (int id = 1; id <= 130; id++) many.append(id).append(" 0 1766131200 0 0 0 0 0\n");
		Files.writeString(new File(box, "jobs").toPath(), many);
		// The timestamp is raised again, since each list change here comes with a newer one.
		Files.writeString(new File(box, "client.properties").toPath(), "update_timestamp=1766200000\nname=x\nmode=1\naddress=files.example\nport=9005\n");
		runSync();
		jobs.open();
		assertEquals(130, jobs.readJobs((byte) 9, "001122334455").size());
		jobs.close();

		// a server with nothing to sync for the box (255) still takes the results
		LogMessage pending = new LogMessage();
		pending.setBluetoothDeviceType((byte) 9);
		pending.setBluetoothDeviceId("001122334455");
		pending.setLogMsgType((byte) 1);
		logMessages.open();
		logMessages.createLogMessage(pending);
		logMessages.close();
		// Without client.properties the server has nothing to sync for the box. The run must still
		// send the pending message, which arrives last as exactly "type=1".
		assertTrue(new File(box, "client.properties").delete());
		runSync();
		List<String> all = Files.readAllLines(new File(box, "log_messages.txt").toPath());
		assertEquals("type=1", all.get(all.size() - 1));
	}

	@Test
	public void syncWithTheServerDownStoresNothing() throws Exception {
		// The true argument has Bluetooth on. With a null server folder, the run ends without
		// storing any job.
		mPhone = new Phone(BOX, CARD, BOX_NAME, true, null);
		runSync();
		JobsDataSource jobs = new JobsDataSource(RuntimeEnvironment.getApplication());
		jobs.open();
		assertTrue(jobs.readJobs().isEmpty());
		jobs.close();
	}

	@Test
	public void fileTransferSendsTheDownloadedFilesOnResumeOnce() throws Exception {
		MainActivity main = start(new Phone());
		runSync(); // stores the box's client parameters
		main.findViewById(R.id.main_activity_imagebutton_download).performClick();
		waitIdle(main);
		// Default settings save only the card file, so it is the only one in the folder.
		File cardFile = boxFiles()[0];
		byte[] card = Files.readAllBytes(cardFile.toPath());

		// Going through pause, stop, restart, start and resume makes the app send the saved files
		// on resume.
		mMain.pause().stop().restart().start().resume();
		waitIdle(main);
		File received = new File(mPhone.serverFolder, "001122334455/files/" + cardFile.getName());
		// The server copy must match the saved card file byte for byte.
		assertTrue(Arrays.equals(card, Files.readAllBytes(received.toPath())));
		// The sent file leaves the box folder and moves into the SENT_DIRECTORY subfolder.
		assertEquals(0, boxFiles().length);
		assertTrue(new File(cardFile.getParentFile(), FileTransferService.SENT_DIRECTORY + "/" + cardFile.getName()).isFile());

		LogMessagesDataSource logMessages = new LogMessagesDataSource(RuntimeEnvironment.getApplication());
		logMessages.open();
		// One log message is pending for the box after the transfer.
		assertEquals(1, logMessages.readLogMessages((byte) 9, "001122334455").size());
		logMessages.close();

		// not sent again
		assertTrue(received.delete());
		mMain.pause().stop().restart().start().resume();
		waitIdle(main);
		// A second resume must not send the file again, now that it sits among the sent ones.
		assertFalse(received.exists());
	}
}
