/*
 * The start (README): runs the app in Robolectric, its host, as the launcher intent starts it,
 * with the TIS box stand-in paired and the telematics server stand-in listening, then carries out
 * the user's steps (-Dsteps="download yes dates ..."), printing what the screen shows after each
 * step and saving it as a PNG under target/screens/.
 * Options: -Dbox=folder -Dcard=file|none -Dbox.name=name -Dbluetooth=on|off -Dserver=folder|none
 * -Dsettings=properties file.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import de.eltavik.App.ZAARC.RemoteDownload.MainActivity;
import de.eltavik.App.ZAARC.RemoteDownload.R;
import de.eltavik.App.ZAARC.RemoteDownload.Schedulers.JobSynchronizationScheduler;
import de.eltavik.App.ZAARC.RemoteDownload.Schedulers.JobSynchronizationSchedulerStartReceiver;
import de.eltavik.App.ZAARC.RemoteDownload.Services.FileTransferService;
import de.eltavik.App.ZAARC.RemoteDownload.Services.RemoteDownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;

/**
 * Builds a Phone from system properties, launches MainActivity and plays the step words in order,
 * each step running step(), then settle(), then show(). Activities live in a stack of controllers
 * that mimics the back stack: settle() follows the activities the app starts and finishes, and the
 * sync services the app starts, until the download and transfer services read idle. show() reports
 * the top activity, the showing dialog, and new toasts and notifications, then saves a screenshot.
 * The counters shared by these methods make each report list only what is new since the last one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SharedBluetoothSocketShadow.class, qualifiers = "w360dp-h760dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * Step words for MainActivity's image buttons; the id is looked up on the top activity, so a
	 * word whose button is not on screen makes findViewById return null and the click throws.
	 */
	private static final Map<String, Integer> BUTTONS = Map.of("dates", R.id.main_activity_imagebutton_dates,
			"download", R.id.main_activity_imagebutton_download, "disposition", R.id.main_activity_imagebutton_disposition,
			"settings", R.id.main_activity_imagebutton_settings);
	/**
	 * Matched against the visible button's text, so these follow the app's German labels: "yes"
	 * clicks the button reading "Ja".
	 */
	private static final Map<String, String> DIALOG_BUTTONS = Map.of("yes", "Ja", "no", "Nein", "ok", "OK", "cancel", "Abbrechen");

	/**
	 * Top activity at the head (push, peek, pop); the launched MainActivity stays last, where
	 * settle() finds it with peekLast().
	 */
	private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
	/**
	 * Sync services in the order they were started: added at the tail and destroyed from the head.
	 */
	private final Deque<ServiceController<JobSynchronizationScheduler>> mServices = new ArrayDeque<>();
	private Phone mPhone;
	/**
	 * mToasts and mNotifications count what show() has already printed, so each report adds only
	 * new entries.
	 */
	private int mToasts;
	private int mNotifications;
	/**
	 * Numbers the screenshots: the start screen is 00-start.png, the first step 01-<step>.png.
	 */
	private int mScreen;
	/**
	 * Last progress text printed, so a message that stays up across many tasks prints once.
	 */
	private String mProgress = "";

	@Test
	public void start() throws Exception {
		String card = System.getProperty("card", "stubs/data/box/card");
		String server = System.getProperty("server", "stubs/data/server");
		// "none" turns the card or server into null (Phone then starts no server); Bluetooth is on
		// unless the property is exactly "off", so an unset property means on.
		mPhone = new Phone(new File(System.getProperty("box", "stubs/data/box")), card.equals("none") ? null : new File(card),
				System.getProperty("box.name", "TIS_TRAK_TACHO_0001"), !"off".equals(System.getProperty("bluetooth")),
				server.equals("none") ? null : new File(server));
		String settings = System.getProperty("settings", "");
		// Loaded after the Phone is built and before MainActivity is created, so the app sees
		// these settings at its first start.
		if (!settings.isEmpty()) Phone.loadSettings(new File(settings));

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
		mStack.push(Robolectric.buildActivity(MainActivity.class, launcher).setup());
		settle();
		show("start");

		// An empty property splits into one empty string, which the loop skips, so no steps run
		// and only the start screen is shown.
		String[] steps = System.getProperty("steps", "").trim().split("\\s+");
		for (int i = 0; i < steps.length; i++) {
			if (steps[i].isEmpty()) continue;
			// The following word is handed on so that a button click can keep the box holding when
			// the user is about to cancel or leave.
			String next = i + 1 < steps.length ? steps[i + 1] : "";
			step(steps[i], next);
			settle();
			show(steps[i]);
		}
		mPhone.shutdown();
	}

	private Activity top() {
		return mStack.peek().get();
	}

	/**
	 * Carries out one user word on the top activity; unknown words and words that fit no current
	 * screen throw, ending the run.
	 */
	private void step(String step, String next) throws Exception {
		Activity activity = top();
		// Every other step frees a held box; cancel and leave keep it held, so the download they
		// interrupt is still running.
		if (!step.equals("cancel") && !step.equals("leave")) mPhone.box.release();
		if (BUTTONS.containsKey(step)) {
			// A held box counts as idle in settle(), so the screen for cancel or leave shows the
			// download still under way.
			if (next.equals("cancel") || next.equals("leave")) mPhone.box.holdAfter(2);
			activity.findViewById(BUTTONS.get(step)).performClick();
		} else if (DIALOG_BUTTONS.containsKey(step)) {
			Dialog dialog = showingDialog();
			if (!(dialog instanceof AlertDialog)) throw new IllegalStateException("no dialog is open");
			// Checks positive, negative and neutral in that order and clicks the first visible
			// button whose text equals the label.
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				android.widget.Button button = ((AlertDialog) dialog).getButton(which);
				if (button != null && button.getVisibility() == View.VISIBLE && DIALOG_BUTTONS.get(step).contentEquals(button.getText())) {
					button.performClick();
					return;
				}
			}
			throw new IllegalStateException("the dialog has no button " + DIALOG_BUTTONS.get(step));
		} else if (step.equals("info")) {
			shadowOf(activity).clickMenuItem(R.id.menu_main_action_info);
		} else if (step.equals("allow") || step.equals("deny")) {
			// Answers the app's request to turn Bluetooth on; allow enables the shadow adapter
			// before the result arrives, so the app finds Bluetooth on when handling RESULT_OK.
			org.robolectric.shadows.ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
			if (request == null || !BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(request.intent.getAction())) throw new IllegalStateException("nothing asks to turn Bluetooth on");
			if (step.equals("allow")) BluetoothAdapter.getDefaultAdapter().enable();
			shadowOf(activity).receiveResult(request.intent, step.equals("allow") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
		} else if (step.equals("back")) {
			// Back goes to the showing dialog if there is one, otherwise to the activity.
			Dialog dialog = showingDialog();
			if (dialog != null) dialog.onBackPressed();
			else activity.onBackPressed();
		} else if (step.equals("up")) {
			// If Up neither finished the activity nor started another, the stack is popped back to
			// MainActivity as parent navigation would.
			shadowOf(activity).clickMenuItem(android.R.id.home);
			if (!activity.isFinishing() && shadowOf(activity).peekNextStartedActivity() == null) popTo(MainActivity.class);
		} else if (step.equals("leave")) {
			// leave only pauses and stops the top; return must come later to restart and resume
			// it.
			mStack.peek().pause().stop();
		} else if (step.equals("return")) {
			mStack.peek().restart().start().resume();
		} else if (step.equals("alarm")) {
			// Fires the next armed alarm's PendingIntent directly; no clock is advanced.
			ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
			if (alarm == null) throw new IllegalStateException("no alarm is armed");
			alarm.operation.send();
		} else if (step.equals("boot")) {
			// Sent explicitly to the receiver; the sync service it starts is then run by
			// followServices() during settle().
			Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(activity, JobSynchronizationSchedulerStartReceiver.class);
			RuntimeEnvironment.getApplication().sendBroadcast(boot);
		} else {
			throw new IllegalArgumentException("unknown step " + step);
		}
	}

	/** Waits until the app is idle: no download, transfer or sync runs (or the box holds). */
	private void settle() throws InterruptedException {
		// Gives up after two minutes of polling by throwing.
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end) {
			runMainLooper();
			// The non-short-circuit | runs both every pass; with || a changed activity would skip
			// the service check.
			boolean changed = followActivities() | followServices();
			if (changed) continue;
			// Reads MainActivity's private service fields by reflection; a state of 0 counts as
			// idle.
			MainActivity main = (MainActivity) mStack.peekLast().get();
			RemoteDownloadService download = ReflectionHelpers.getField(main, "mRemoteDownloadService");
			FileTransferService transfer = ReflectionHelpers.getField(main, "mFileTransferService");
			// For example a download in progress while the box holds, with no transfer and no sync
			// service, is not busy.
			boolean busy = (download.getState() != 0 && !mPhone.box.isHolding()) || transfer.getState() != 0 || !mServices.isEmpty();
			if (!busy) {
				// A short wait lets work posted from other threads reach the looper; if that
				// starts or finishes an activity, polling goes on instead of returning.
				Thread.sleep(50);
				runMainLooper();
				if (!followActivities()) return;
			}
			Thread.sleep(20);
		}
		throw new IllegalStateException("the app did not become idle");
	}

	/** Runs what the app posted, one task at a time, printing each new progress message. */
	private void runMainLooper() {
		// One task at a time so the progress dialog is read after each task and short-lived
		// messages still get printed.
		while (!shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			Dialog dialog = showingDialog();
			if (dialog instanceof ProgressDialog) {
				TextView message = dialog.findViewById(android.R.id.message);
				String text = message == null ? "" : message.getText().toString();
				if (!text.equals(mProgress)) System.out.println("   [progress] " + text);
				mProgress = text;
			}
		}
	}

	private boolean followActivities() {
		boolean changed = false;
		// Takes one started intent per call; the caller loops again because changed is true.
		// Intents without a component are taken and dropped.
		Intent started = shadowOf(top()).getNextStartedActivity();
		if (started != null && started.getComponent() != null) {
			changed = true;
			if (started.getComponent().getClassName().equals(MainActivity.class.getName())) {
				// A start of MainActivity returns to the existing one instead of stacking a
				// second.
				popTo(MainActivity.class);
			} else {
				mStack.peek().pause().stop();
				mStack.push(Robolectric.buildActivity(classOf(started), started).setup());
			}
		}
		// The root is never popped (size above 1); a finishing activity above it is destroyed and
		// the one below resumes.
		if (mStack.size() > 1 && top().isFinishing()) {
			mStack.pop().pause().stop().destroy();
			mStack.peek().restart().start().resume();
			changed = true;
		}
		return changed;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> classOf(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Pops and destroys until the top is of the class or only the root remains, then resumes
	 * whatever is on top.
	 */
	private void popTo(Class<? extends Activity> activityClass) {
		while (mStack.size() > 1 && !activityClass.isInstance(top())) mStack.pop().pause().stop().destroy();
		mStack.peek().restart().start().resume();
	}

	/** The OS runs the sync service that the receiver started, until it stops itself. */
	private boolean followServices() {
		// Each start of the sync service gets its own controller, created and started with startId
		// equal to the new count: the first gets 1.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (started != null && started.getComponent().getClassName().equals(JobSynchronizationScheduler.class.getName())) {
			mServices.add(Robolectric.buildService(JobSynchronizationScheduler.class, started).create().startCommand(0, mServices.size() + 1));
			return true;
		}
		// Services are destroyed in start order only once they stopped themselves; one still
		// running at the head keeps the rest, and settle() stays busy while any remain.
		while (!mServices.isEmpty()) {
			Service service = mServices.peek().get();
			if (!shadowOf(service).isStoppedBySelf()) return false;
			mServices.poll().destroy();
		}
		return false;
	}

	/**
	 * Newest dialog first, so a dialog opened over another is the one reported.
	 */
	private static Dialog showingDialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) return dialogs.get(i);
		}
		return null;
	}

	private void show(String step) throws IOException {
		Activity activity = top();
		StringBuilder text = new StringBuilder();
		text.append(String.format("== %s: %s \"%s\"%n", step, activity.getClass().getSimpleName(), activity.getTitle()));
		View decor = activity.getWindow().getDecorView();
		dump(decor, text, "   ");
		Dialog dialog = showingDialog();
		if (dialog != null) {
			text.append("   [dialog]\n");
			dump(dialog.getWindow().getDecorView(), text, "     ");
		}
		// Only the latest toast text is printed, so two toasts in one step give one line.
		if (ShadowToast.shownToastCount() > mToasts) {
			mToasts = ShadowToast.shownToastCount();
			text.append("   [toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
		}
		List<Notification> notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (int i = mNotifications; i < notifications.size(); i++) {
			Notification notification = notifications.get(i);
			text.append("   [notification] ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ")
					.append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
		}
		mNotifications = notifications.size();
		if (step.equals("alarm") || step.equals("boot")) {
			ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
			// The interval is in milliseconds: 900000 prints as every 15 min.
			if (alarm != null) text.append("   [alarm] next at ").append(new Date(alarm.triggerAtTime)).append(", every ").append(alarm.interval / 60000).append(" min\n");
		}
		System.out.print(text);
		System.out.flush();
		screenshot(decor, dialog, String.format("target/screens/%02d-%s.png", mScreen++, step));
	}

	/**
	 * Invisible views are skipped with their children. CheckBox is tested before TextView because
	 * a CheckBox is also a TextView; children keep the same indent.
	 */
	private static void dump(View view, StringBuilder text, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof CheckBox) {
			text.append(indent).append(((CheckBox) view).isChecked() ? "[x]" : "[ ]").append('\n');
		} else if (view instanceof TextView) {
			CharSequence value = ((TextView) view).getText();
			// Continuation lines of multi-line text get the indent too.
			if (value != null && value.length() > 0) text.append(indent).append(value.toString().replace("\n", "\n" + indent)).append('\n');
		} else if (view instanceof ImageButton) {
			text.append(indent).append("[button ").append(view.getContentDescription()).append("]\n");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) dump(group.getChildAt(i), text, indent);
		}
	}

	private static void screenshot(View decor, Dialog dialog, String path) throws IOException {
		// At least 1 pixel each way, because Bitmap.createBitmap throws on a zero width or height,
		// for example before layout.
		int width = Math.max(decor.getWidth(), 1);
		int height = Math.max(decor.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		decor.draw(canvas);
		if (dialog != null) {
			View dialogDecor = dialog.getWindow().getDecorView();
			// Dims the screen, then centres the dialog on it: a 900-pixel-wide dialog on 1080
			// pixels starts at x 90; a larger dialog is drawn from 0.
			canvas.drawColor(Color.argb(120, 0, 0, 0));
			canvas.save();
			canvas.translate(Math.max(0, (width - dialogDecor.getWidth()) / 2f), Math.max(0, (height - dialogDecor.getHeight()) / 2f));
			dialogDecor.draw(canvas);
			canvas.restore();
		}
		File file = new File(path);
		file.getParentFile().mkdirs();
		try (FileOutputStream outputStream = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		}
	}
}
