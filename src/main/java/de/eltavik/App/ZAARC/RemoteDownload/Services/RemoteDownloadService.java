/*
 * Runs one download session with a paired box on a DownloadThread. The thread connects an RFCOMM
 * socket, wakes the VU, may relay the remote authentication to the authorisation server, fetches
 * the vehicle-unit transfers and/or the driver card, and closes the session. Every DTCO message
 * passes through VuLink.exchange: it COBS-encodes the message, checks the box's echo frame, then
 * decodes and checks the answer; transferData joins answers spread over several messages. Progress
 * reaches the Handler as state-change messages, part results are sent only after the session has
 * ended, and saved files are entered in the dates table.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import de.eltavik.App.ZAARC.RemoteDownload.Data.DownloadDate;
import de.eltavik.App.ZAARC.RemoteDownload.Data.SQLiteHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Helpers.BluetoothDeviceHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Helpers.ByteHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Helpers.CobsHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Helpers.DriverCardHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Helpers.DtcoHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Helpers.ExternalStorageHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Helpers.IntHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Helpers.LongHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Helpers.VehicleHelper;
import de.eltavik.App.ZAARC.RemoteDownload.MainActivity;
import de.eltavik.App.ZAARC.RemoteDownload.Telematik.TZSvcSimpleRequestClass;
import de.eltavik.App.ZAARC.RemoteDownload.Telematik.TZSvcSimpleRequestTypes;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Downloads the vehicle unit and/or the driver card through a paired TIS box (DTCO messages in
 * COBS frames over RFCOMM), relays the remote authentication to the authorisation server, saves
 * the files and reports its progress to the Handler.
 */
public class RemoteDownloadService {
	private static final String TAG = "RemoteDownloadService";
	private static final boolean D = false;

	/**
	 * Service UUID that run creates the RFCOMM socket for.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// States
	public static final int STATE_IDLE = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_DOWNLOADING = 3;
	public static final int STATE_VEHICLE = 4;
	public static final int STATE_CARD = 5;
	public static final int STATE_DONE = 6;

	/**
	 * Operation number reported while the authentication runs, beside the numbers 1 to 5 that
	 * downloadVehicle reports.
	 */
	private static final int OPERATION_REMOTE_AUTHENTICATION = 7;

	private final Context mContext;
	private final Handler mHandler;

	private String mAuthorisationServerAddress;
	private int mAuthorisationServerPort;

	/**
	 * Written by the caller's thread (download, cancel) and by the download thread; read from any
	 * thread by getState.
	 */
	private volatile int mState = STATE_IDLE;
	private DownloadThread mDownloadThread;
	private String mBluetoothDeviceAddress;
	private String mCardFilePath;

	public RemoteDownloadService(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	public void setAuthorisationServerAddress(String authorisationServerAddress) {
		mAuthorisationServerAddress = authorisationServerAddress;
	}

	public void setAuthorisationServerPort(int authorisationServerPort) {
		mAuthorisationServerPort = authorisationServerPort;
	}

	public int getState() {
		return mState;
	}

	public String getCardFilePath() {
		return mCardFilePath;
	}

	public String getBluetoothDeviceAddress() {
		return mBluetoothDeviceAddress;
	}

	/**
	 * Any earlier session is canceled first, so at most one DownloadThread belongs to this
	 * service.
	 */
	public synchronized void download(BluetoothDevice bluetoothDevice, boolean remoteAuthorisation, boolean vehicle, boolean vehicleDetailedSpeed, boolean card) {
		cancel();
		mBluetoothDeviceAddress = bluetoothDevice.getAddress();
		mDownloadThread = new DownloadThread(bluetoothDevice, remoteAuthorisation, vehicle, vehicleDetailedSpeed, card);
		setState(STATE_CONNECTING, 0, 0);
		mDownloadThread.start();
	}

	/**
	 * The IDLE sent here is the last state a canceled thread produces, because report stays silent
	 * once mCanceled is set.
	 */
	public synchronized void cancel() {
		if (mDownloadThread != null) {
			mDownloadThread.cancel();
			mDownloadThread = null;
		}
		setState(STATE_IDLE, 0, 0);
	}

	/**
	 * Each call updates mState and posts the state, an operation number and a data value. For
	 * example, downloadVehicle sends (STATE_VEHICLE, 2, day start) for each day it requests.
	 */
	private void setState(int state, int operation, long data) {
		mState = state;
		Bundle bundle = new Bundle();
		bundle.putInt(MainActivity.DOWNLOAD_STATE, state);
		bundle.putInt(MainActivity.DOWNLOAD_STATE_OPERATION, operation);
		bundle.putLong(MainActivity.DOWNLOAD_STATE_DATA, data);
		send(MainActivity.MESSAGE_STATE_CHANGE, bundle);
	}

	private void send(int what, Bundle bundle) {
		Message message = mHandler.obtainMessage(what);
		message.setData(bundle);
		mHandler.sendMessage(message);
	}

	/**
	 * Logs in to a telematics or authorisation server as this box (login, then method 7: type, id).
	 */
	static boolean login(TZSvcSimpleRequestClass req, byte bluetoothDeviceType, String bluetoothDeviceId) {
		// The login arguments are both 0; the login ID packet that follows names the box by its
		// type byte and normalized id.
		req.loginRequest(0, 0);
		req.beginPacket();
		req.sendByte(IntHelper.toByte(TZSvcSimpleRequestTypes.cSRSMethodLoginID));
		req.sendByte(bluetoothDeviceType);
		req.sendString(bluetoothDeviceId);
		req.finishPacket();
		return getResult(req);
	}

	static boolean getResult(TZSvcSimpleRequestClass req) {
		TZSvcSimpleRequestClass.ByteWrapper result = new TZSvcSimpleRequestClass.ByteWrapper();
		// False both when no byte could be read and when the byte is not the OK result.
		return req.getByte(result) && result.getBuffer() == IntHelper.toByte(TZSvcSimpleRequestTypes.cSRCResultOK);
	}

	/**
	 * A VU's refusal of a request: 7F SID CODE.
	 */
	static class RefusedException extends Exception {
		final int mCode;

		RefusedException(int code) {
			super(String.format("refused (0x%s)", ByteHelper.hexEncode(code)));
			mCode = code;
		}
	}

	/**
	 * Builds a DTCO request message: 80 EE F0 LEN SID data... CS.
	 */
	static byte[] buildMessage(int... sidAndData) {
		// Five bytes are added to the SID and data: three header bytes, LEN and the checksum. For
		// example, buildMessage(0x10, 0x81) gives the 7 bytes 80 EE F0 02 10 81 CS. LEN is one
		// byte, so sidAndData holds at most 255 entries.
		byte[] message = new byte[sidAndData.length + 5];
		message[0] = IntHelper.toByte(0x80);
		message[1] = IntHelper.toByte(0xEE);
		message[2] = IntHelper.toByte(0xF0);
		message[3] = IntHelper.toByte(sidAndData.length);
		for (int i = 0; i < sidAndData.length; i++) {
			message[i + 4] = IntHelper.toByte(sidAndData[i]);
		}
		// The checksum is computed over the whole array while its last byte is still 0.
		message[message.length - 1] = DtcoHelper.calculateCheckSum(message);
		return message;
	}

	/**
	 * Reads one COBS frame (from its starting zero to its ending zero).
	 */
	public static byte[] readFrame(InputStream inputStream) throws IOException {
		// Bytes before the first zero are dropped: 05 00 03 41 42 00 yields 00 03 41 42 00. The
		// frame ends at the next zero, and end of stream in either loop throws EOFException.
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		int value;
		do {
			value = inputStream.read();
			if (value < 0) throw new EOFException();
		} while (value != 0);
		frame.write(0);
		do {
			value = inputStream.read();
			if (value < 0) throw new EOFException();
			frame.write(value);
		} while (value != 0);
		return frame.toByteArray();
	}

	/**
	 * One link to the VU: sends a message, checks the box's echo, and returns the VU's answer after
	 * its SID (the positive response SID itself is checked).
	 */
	static class VuLink {
		private final InputStream mInputStream;
		private final OutputStream mOutputStream;
		/** the LEN byte of the last answer (0xFF marks a full sub-message) */
		int mLastAnswerLength;

		VuLink(InputStream inputStream, OutputStream outputStream) {
			mInputStream = inputStream;
			mOutputStream = outputStream;
		}

		byte[] exchange(byte[] message, boolean klineWakeUp) throws IOException, RefusedException {
			byte[] frame = CobsHelper.encode(message, klineWakeUp);
			mOutputStream.write(frame);
			mOutputStream.flush();

			// The box first returns the sent frame as an echo; only the frame after it is the VU's
			// answer.
			if (!CobsHelper.equals(frame, readFrame(mInputStream))) throw new IOException("echo differs from the sent frame");

			byte[] answerFrame = readFrame(mInputStream);
			if (!CobsHelper.isValid(answerFrame)) throw new IOException("invalid frame");
			byte[] answer = CobsHelper.decode(answerFrame);
			// At least six bytes are needed: four header bytes, the SID and the checksum.
			if (answer.length < 6 || answer[answer.length - 1] != DtcoHelper.calculateCheckSum(answer)) throw new IOException("checksum error");

			// The wake-up message has no LEN byte, so its SID is at index 3 instead of 4. Request
			// 0x10 expects answer SID 0x50, and the wake-up 0x81 expects 0xC1.
			int requestSid = klineWakeUp ? ByteHelper.toInt(message[3]) : ByteHelper.toInt(message[4]);
			int answerSid = ByteHelper.toInt(answer[4]);
			// A refusal needs 8 bytes (header, 7F, refused SID, code, checksum); a shorter 7F
			// answer ends in the unexpected-answer error below.
			if (answerSid == 0x7F && answer.length >= 8) throw new RefusedException(ByteHelper.toInt(answer[6]));
			// an acknowledged sub-message (83) is answered with the next one (76)
			if (answerSid != (requestSid == 0x83 ? 0x76 : requestSid + 0x40)) throw new IOException("unexpected answer 0x" + ByteHelper.hexEncode(answerSid));

			mLastAnswerLength = ByteHelper.toInt(answer[3]);
			// Drops the header, LEN, SID and checksum, so callers get only the data after the SID.
			return Arrays.copyOfRange(answer, 5, answer.length - 1);
		}

		byte[] request(int... sidAndData) throws IOException, RefusedException {
			return exchange(buildMessage(sidAndData), false);
		}

		/**
		 * TransferData of one TREP: returns 76 TREP and the data, joined from the sub-messages when
		 * the data needs more than one message.
		 */
		byte[] transferData(int trep, int... parameter) throws IOException, RefusedException {
			// For example, transferData(6, 1) sends 36 06 01.
			int[] request = new int[parameter.length + 2];
			request[0] = 0x36;
			request[1] = trep;
			System.arraycopy(parameter, 0, request, 2, parameter.length);

			byte[] answer = request(request);
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			data.write(0x76);
			data.write(trep);
			// The answer data begins with the TREP, which is skipped here because 76 TREP was
			// already written.
			if (mLastAnswerLength != 0xFF) {
				data.write(answer, 1, answer.length - 1);
			} else {
				// sub-messages TREP C1 C2 data: each full one is acknowledged, a shorter one is the last
				int previousLength;
				do {
					previousLength = answer.length - 3;
					data.write(answer, 3, previousLength);
					answer = request(0x83, ByteHelper.toInt(answer[1]), ByteHelper.toInt(answer[2]));
				} while (answer.length - 3 >= previousLength);
				data.write(answer, 3, answer.length - 3);
			}
			return data.toByteArray();
		}
	}

	private class DownloadThread extends Thread {
		private final BluetoothDevice mBluetoothDevice;
		private final boolean mRemoteAuthorisation;
		private final boolean mVehicle;
		private final boolean mVehicleDetailedSpeed;
		private final boolean mCard;

		/**
		 * Set by cancel from another thread. report, the toast and the result notifications check
		 * it, so a canceled session sends nothing more.
		 */
		private volatile boolean mCanceled;
		private final List<Bundle> mResults = new ArrayList<>();
		private BluetoothSocket mSocket;
		private Socket mAuthorisationSocket;

		DownloadThread(BluetoothDevice bluetoothDevice, boolean remoteAuthorisation, boolean vehicle, boolean vehicleDetailedSpeed, boolean card) {
			super("RemoteDownloadThread");
			mBluetoothDevice = bluetoothDevice;
			mRemoteAuthorisation = remoteAuthorisation;
			mVehicle = vehicle;
			mVehicleDetailedSpeed = vehicleDetailedSpeed;
			mCard = card;
		}

		void cancel() {
			mCanceled = true;
			closeQuietly();
		}

		/**
		 * Synchronized with the places that assign the sockets. Closing a socket makes the
		 * download thread's pending connect or read fail.
		 */
		private synchronized void closeQuietly() {
			try {
				if (mSocket != null) mSocket.close();
				if (mAuthorisationSocket != null) mAuthorisationSocket.close();
			} catch (IOException e) {
				if (D) Log.d(TAG, "close", e);
			}
		}

		private void report(int state, int operation, long data) {
			if (!mCanceled) setState(state, operation, data);
		}

		/**
		 * Keeps the result of a part; the results are sent once the session has ended, so that what
		 * the activity starts on them does not interrupt the session.
		 */
		private void notifyResult(int type, int result, String name) {
			Bundle bundle = new Bundle();
			bundle.putInt(MainActivity.NOTIFICATION_DOWNLOAD_TYPE, type);
			bundle.putInt(MainActivity.NOTIFICATION_DOWNLOAD_RESULT, result);
			bundle.putString(MainActivity.NOTIFICATION_DOWNLOAD_NAME, name);
			mResults.add(bundle);
		}

		@Override
		public void run() {
			try {
				synchronized (this) {
					// Assigning under the lock lets cancel see the socket. The check that follows
					// catches a cancel that came before the assignment, which would otherwise
					// leave connect running on a socket nobody closes.
					mSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				}
				if (mCanceled) throw new IOException("canceled");
				mSocket.connect();
				report(STATE_CONNECTED, 0, 0);
				Bundle bundle = new Bundle();
				bundle.putString(MainActivity.BLUETOOTH_DEVICE_NAME, mBluetoothDevice.getName());
				bundle.putString(MainActivity.BLUETOOTH_DEVICE_ADDRESS, mBluetoothDevice.getAddress());
				if (!mCanceled) send(MainActivity.MESSAGE_DEVICE_INFO, bundle);

				VuLink link = new VuLink(mSocket.getInputStream(), mSocket.getOutputStream());
				report(STATE_DOWNLOADING, 0, 0);
				// The wake-up message is 81 EE F0 81 CS, with no LEN byte; the checksum is
				// computed while its slot still holds 0.
				byte[] startCommunication = { IntHelper.toByte(0x81), IntHelper.toByte(0xEE), IntHelper.toByte(0xF0), IntHelper.toByte(0x81), 0 };
				startCommunication[4] = DtcoHelper.calculateCheckSum(startCommunication);
				link.exchange(startCommunication, true);
				// The session runs in this order: wake-up, 10 81, the optional authentication, 35,
				// the transfers, then 37 and 82.
				link.request(0x10, 0x81);

				if (mRemoteAuthorisation) {
					report(mVehicle ? STATE_VEHICLE : STATE_CARD, OPERATION_REMOTE_AUTHENTICATION, 0);
					authenticate(link);
				}
				link.request(0x35);

				if (mVehicle) downloadVehicle(link);
				if (mCard) downloadCard(link);

				link.request(0x37);
				link.request(0x82);
				report(STATE_DONE, 0, 0);
			} catch (IOException | RefusedException e) {
				if (D) Log.d(TAG, "download", e);
				if (!mCanceled) {
					Bundle bundle = new Bundle();
					bundle.putString(MainActivity.TOAST, "Die Verbindung zum Gerät ist fehlgeschlagen");
					send(MainActivity.MESSAGE_TOAST, bundle);
				}
			} finally {
				// The sockets are closed before the results are sent, so the notifications arrive
				// only after the session is over.
				closeQuietly();
				report(STATE_IDLE, 0, 0);
				for (Bundle result : mResults) {
					if (!mCanceled) send(MainActivity.MESSAGE_NOTIFICATION, result);
				}
			}
		}

		/**
		 * Relays the VU's APDUs for the company card to the authorisation server and its answers
		 * back; a failure leaves the VU unauthenticated, which it then answers with its own refusal.
		 */
		private void authenticate(VuLink link) throws IOException {
			// A refusal of the first request skips the authentication without contacting the
			// server.
			byte[] apdu;
			try {
				apdu = link.request(0x27, 0x01);
			} catch (RefusedException e) {
				return;
			}

			TZSvcSimpleRequestClass req = new TZSvcSimpleRequestClass();
			try {
				synchronized (this) {
					mAuthorisationSocket = new Socket(mAuthorisationServerAddress, mAuthorisationServerPort);
				}
				mAuthorisationSocket.setSoTimeout(10000);
			} catch (IOException e) {
				if (D) Log.d(TAG, "authorisation server", e);
				return;
			}
			req.setSocket(mAuthorisationSocket);
			try {
				// The server must accept the login as this box and open its card reader before any
				// APDU is relayed; if either fails, only the logout in finally runs.
				if (login(req, BluetoothDeviceHelper.getBluetoothDeviceTypByName(mBluetoothDevice.getName()), BluetoothDeviceHelper.getNormalizedBluetoothDeviceId(mBluetoothDevice.getAddress()))
						&& call(req, TZSvcSimpleRequestTypes.cSRSMethodOpenCardReader)) {
					// Each VU answer is passed on without its first byte; answer x A B C relays A
					// B C. A server response R1 R2 goes back as 27 02 R1 R2. The relay ends on a
					// VU answer of at most one byte, on a failed result, or when the server sends
					// no data.
					while (apdu.length > 1) {
						req.beginPacket();
						req.sendByte(IntHelper.toByte(TZSvcSimpleRequestTypes.cSRSMethodSendToCardReader));
						req.sendData(Arrays.copyOfRange(apdu, 1, apdu.length));
						req.finishPacket();
						TZSvcSimpleRequestClass.DataWrapper response = new TZSvcSimpleRequestClass.DataWrapper(0);
						if (!getResult(req) || !req.getData(response, 1024)) break;

						int[] request = new int[response.getBuffer().length + 2];
						request[0] = 0x27;
						request[1] = 0x02;
						for (int i = 0; i < response.getBuffer().length; i++) request[i + 2] = ByteHelper.toInt(response.getBuffer()[i]);
						// An IOException here leaves the method after the logout in finally and
						// ends the whole session in run; a refusal skips the close of the card
						// reader.
						apdu = link.request(request);
					}
					call(req, TZSvcSimpleRequestTypes.cSRSMethodCloseCardReader);
				}
			} catch (RefusedException e) {
				if (D) Log.d(TAG, "remote authentication refused", e);
			} finally {
				req.logoutRequest();
				req.close();
			}
		}

		private boolean call(TZSvcSimpleRequestClass req, int method) {
			req.beginPacket();
			req.sendByte(IntHelper.toByte(method));
			req.finishPacket();
			return getResult(req);
		}

		private void downloadVehicle(VuLink link) throws IOException {
			ByteArrayOutputStream vehicleData = new ByteArrayOutputStream();
			try {
				report(STATE_VEHICLE, 1, 0);
				// TREP 1 is parsed as the overview, which supplies the period and the vehicle
				// identity. All parts are appended into one file in the order requested.
				vehicleData.write(link.transferData(1));
				VehicleHelper vehicleHelper = new VehicleHelper();
				if (!vehicleHelper.read(vehicleData.toByteArray())) throw new IOException("overview too short");

				VehicleHelper.Overview.VuDownloadablePeriod period = vehicleHelper.getOverview().getVuDownloadablePeriod();
				// Starts at the multiple of 86400 at or before the earliest time and includes the
				// day holding the latest. For example, min 90000 and max 200000 give the days
				// 86400 and 172800.
				for (long day = period.getMinDownloadableTime() - period.getMinDownloadableTime() % 86400; day <= period.getMaxDownloadableTime(); day += 86400) {
					report(STATE_VEHICLE, 2, day);
					vehicleData.write(link.transferData(2, LongHelper.toIntArray(day)));
				}
				report(STATE_VEHICLE, 3, 0);
				vehicleData.write(link.transferData(3));
				if (mVehicleDetailedSpeed) {
					report(STATE_VEHICLE, 4, 0);
					vehicleData.write(link.transferData(4));
				}
				report(STATE_VEHICLE, 5, 0);
				vehicleData.write(link.transferData(5));

				String vin = vehicleHelper.getOverview().getVehicleIdentificationNumber().trim();
				String registration = vehicleHelper.getOverview().getVehicleIdentificationRegistration().getVehicleRegistrationNumber().trim();
				// The file and the dates row are written only after every part succeeded; a
				// refusal of any part saves nothing for the vehicle.
				save("M", vin, vehicleData.toByteArray());
				updateDownloadDate(1, vin, registration);
				notifyResult(1, 0, registration);
			} catch (RefusedException e) {
				// The session then goes on with the card and the closing requests. An IOException
				// is not caught here and ends the session.
				notifyResult(1, e.mCode, null);
			}
		}

		private void downloadCard(VuLink link) throws IOException {
			try {
				report(STATE_CARD, 0, 0);
				byte[] answer = link.transferData(6, 1);
				// Drops the 76 06 added by transferData, so only the card data is parsed and
				// saved.
				byte[] cardData = Arrays.copyOfRange(answer, 2, answer.length);
				DriverCardHelper driverCardHelper = new DriverCardHelper();
				if (!driverCardHelper.read(cardData)) throw new IOException("card data too short");

				DriverCardHelper.Identification identification = driverCardHelper.getIdentification();
				String cardNumber = identification.getCardIdentification().getCardNumber().trim();
				DriverCardHelper.Identification.DriverCardHolderIdentification.CardHolderName holderName = identification.getDriverCardHolderIdentification().getCardHolderName();
				String name = String.format("%s, %s", holderName.getHolderSurname().trim(), holderName.getHolderFirstNames().trim());
				// mCardFilePath is never reset, so it keeps an earlier session's path when this
				// part fails.
				mCardFilePath = save("C", cardNumber, cardData).getAbsolutePath();
				updateDownloadDate(0, cardNumber, name);
				notifyResult(2, 0, name);
			} catch (RefusedException e) {
				notifyResult(2, e.mCode, null);
			}
		}

		/**
		 * Saves a file under the working directory, in the folder of this box.
		 */
		private File save(String prefix, String number, byte[] data) throws IOException {
			// This is the folder FileTransferService lists for the same box id, so saved files are
			// sent on its next run.
			File directory = new File(ExternalStorageHelper.getWorkingDirectory(), BluetoothDeviceHelper.getNormalizedBluetoothDeviceId(mBluetoothDevice.getAddress()));
			if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("cannot create " + directory);
			String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.GERMANY).format(new Date());
			// Characters outside A-Z, a-z and 0-9 become underscores: number "AB 12-3" with prefix
			// "C" gives C_<time>_AB_12_3.DDD. The time uses the device's default time zone.
			File file = new File(directory, String.format("%s_%s_%s.DDD", prefix, time, number.replaceAll("[^A-Za-z0-9]", "_")));
			try (FileOutputStream outputStream = new FileOutputStream(file)) {
				outputStream.write(data);
			}
			return file;
		}

		/**
		 * Inserts the due-date row of this number, or updates it when one is stored already.
		 */
		private void updateDownloadDate(int type, String number, String name) {
			// The row is looked up by number only, so an existing row takes this download's type
			// and name.
			SQLiteHelper sqliteHelper = new SQLiteHelper(mContext);
			long now = System.currentTimeMillis() / 1000L;
			DownloadDate downloadDate = sqliteHelper.getDownloadDateByNumber(number);
			if (downloadDate == null) {
				sqliteHelper.addDownloadDate(new DownloadDate(0, number, name, type, now));
			} else {
				sqliteHelper.updateDownloadDate(new DownloadDate(downloadDate.getID(), number, name, type, now));
			}
		}
	}
}
