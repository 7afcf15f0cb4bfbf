/*
 * Sends each regular file saved for a compatible paired box to that box's telematics server, over
 * one TCP session per box that has client parameters. start() cancels any earlier run and launches
 * a TransferThread. The thread logs in as the box, sends the files one by one with sendFile, and
 * writes one log message with a time field and a result field for each file. cancel() marks the
 * thread canceled and closes its socket, so a blocked read ends. The state goes back to 0 when the
 * run finishes or is canceled.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Services;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import de.eltavik.App.ZAARC.RemoteDownload.Data.ClientParameter;
import de.eltavik.App.ZAARC.RemoteDownload.Data.ClientParametersDataSource;
import de.eltavik.App.ZAARC.RemoteDownload.Data.LogMessage;
import de.eltavik.App.ZAARC.RemoteDownload.Data.LogMessageField;
import de.eltavik.App.ZAARC.RemoteDownload.Data.LogMessageFieldsDataSource;
import de.eltavik.App.ZAARC.RemoteDownload.Data.LogMessagesDataSource;
import de.eltavik.App.ZAARC.RemoteDownload.Helpers.BluetoothDeviceHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Helpers.ExternalStorageHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Helpers.IntHelper;
import de.eltavik.App.ZAARC.RemoteDownload.MainActivity;
import de.eltavik.App.ZAARC.RemoteDownload.Telematik.TZLogMsgItemTypes;
import de.eltavik.App.ZAARC.RemoteDownload.Telematik.TZSvcSimpleRequestClass;
import de.eltavik.App.ZAARC.RemoteDownload.Telematik.TZSvcSimpleRequestTypes;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Sends the files the download saved for each paired TIS box to the telematics server of that
 * box's client parameters; a file the server acknowledged moves to the box's "sent" folder. Each
 * result is stored as a log message for the next job synchronisation.
 */
public class FileTransferService {
	private static final String TAG = "FileTransferService";
	private static final boolean D = false;

	public static final String SENT_DIRECTORY = "sent";

	private final Context mContext;
	private final Handler mHandler;

	private volatile int mState;
	private TransferThread mTransferThread;

	public FileTransferService(Context context, Handler handler) {
		mContext = context;
		mHandler = handler;
	}

	/**
	 * @return 0 when idle, 1 while a transfer runs
	 */
	public int getState() {
		return mState;
	}

	/**
	 * Canceling first keeps at most one transfer thread per service. The state is set before the
	 * thread starts, so getState reports 1 at once.
	 */
	public synchronized void start() {
		cancel();
		mState = 1;
		mTransferThread = new TransferThread();
		mTransferThread.start();
	}

	/**
	 * After this the old thread may still finish its current step, but it no longer resets the
	 * state (see the end of run).
	 */
	public synchronized void cancel() {
		if (mTransferThread != null) {
			mTransferThread.cancel();
			mTransferThread = null;
		}
		mState = 0;
	}

	private class TransferThread extends Thread {
		private volatile boolean mCanceled;
		private Socket mSocket;

		TransferThread() {
			super("FileTransferThread");
		}

		/**
		 * Synchronized with the socket creation in run, so once mCanceled is set a socket is
		 * either closed here or never opened. Closing it makes a blocked read or write of the
		 * thread fail with an IOException.
		 */
		synchronized void cancel() {
			mCanceled = true;
			try {
				if (mSocket != null) mSocket.close();
			} catch (IOException e) {
				if (D) Log.d(TAG, "close", e);
			}
		}

		@Override
		public void run() {
			ClientParametersDataSource clientParametersDataSource = new ClientParametersDataSource(mContext);
			LogMessagesDataSource logMessagesDataSource = new LogMessagesDataSource(mContext);
			LogMessageFieldsDataSource logMessageFieldsDataSource = new LogMessageFieldsDataSource(mContext);
			clientParametersDataSource.open();
			logMessagesDataSource.open();
			logMessageFieldsDataSource.open();
			int sentFiles = 0;

			for (BluetoothDevice bluetoothDevice : new BluetoothDeviceHelper().getCompatibleBondedDevices()) {
				byte bluetoothDeviceType = BluetoothDeviceHelper.getBluetoothDeviceTypByName(bluetoothDevice.getName());
				String bluetoothDeviceId = BluetoothDeviceHelper.getNormalizedBluetoothDeviceId(bluetoothDevice.getAddress());
				ClientParameter clientParameter = clientParametersDataSource.readClientParameter(bluetoothDeviceType, bluetoothDeviceId);
				// Only regular files are listed, so the "sent" folder that sendFile creates inside
				// the box's folder is skipped. listFiles returns null when the folder does not
				// exist.
				File[] files = new File(ExternalStorageHelper.getWorkingDirectory(), bluetoothDeviceId).listFiles(File::isFile);
				if (mCanceled || clientParameter == null || files == null || files.length == 0) continue;

				TZSvcSimpleRequestClass req = new TZSvcSimpleRequestClass();
				try {
					// The check inside the lock closes the gap to cancel(): if cancel ran first,
					// no socket is opened; if it runs later, it sees mSocket and closes it.
					synchronized (this) {
						if (mCanceled) break;
						mSocket = new Socket(clientParameter.getAddress(), clientParameter.getPort());
					}
					// Reads from the server give up after 10 s instead of blocking the thread.
					mSocket.setSoTimeout(10000);
				} catch (IOException e) {
					if (D) Log.d(TAG, "telematics server", e);
					continue;
				}
				req.setSocket(mSocket);
				// The logout and close below run whether or not the login succeeded.
				if (RemoteDownloadService.login(req, bluetoothDeviceType, bluetoothDeviceId)) {
					for (File file : files) {
						if (mCanceled) break;
						boolean sent = sendFile(req, file);
						if (sent) sentFiles++;

						// A log message is written for every file tried, sent or not; the second
						// field below holds OK or Error.
						LogMessage logMessage = new LogMessage();
						logMessage.setBluetoothDeviceType(bluetoothDeviceType);
						logMessage.setBluetoothDeviceId(bluetoothDeviceId);
						logMessage.setLogMsgType(IntHelper.toByte(TZLogMsgItemTypes.cLogMsgs_MsgType_DTCOTransRes));
						logMessage = logMessagesDataSource.createLogMessage(logMessage);

						LogMessageField logMessageField = new LogMessageField();
						logMessageField.setAsLong(System.currentTimeMillis() / 1000L);
						logMessageField.setLogMessageId(logMessage.getId());
						logMessageFieldsDataSource.createLogMessageField(logMessageField);

						logMessageField = new LogMessageField();
						logMessageField.setAsByte(IntHelper.toByte(sent ? TZLogMsgItemTypes.cLogMsg_Msg_Transfer_OK : TZLogMsgItemTypes.cLogMsg_Msg_Transfer_Error));
						logMessageField.setLogMessageId(logMessage.getId());
						logMessageFieldsDataSource.createLogMessageField(logMessageField);
					}
				}
				req.logoutRequest();
				req.close();
			}

			logMessageFieldsDataSource.close();
			logMessagesDataSource.close();
			clientParametersDataSource.close();

			// A canceled run shows no toast, even if it has sent files.
			if (sentFiles > 0 && !mCanceled) {
				Message message = mHandler.obtainMessage(MainActivity.MESSAGE_TOAST);
				Bundle bundle = new Bundle();
				bundle.putString(MainActivity.TOAST, String.format("%d Datei(en) an den Telematik-Server übertragen", sentFiles));
				message.setData(bundle);
				mHandler.sendMessage(message);
			}
			synchronized (FileTransferService.this) {
				// Only the thread that is still registered resets the state, so a thread replaced
				// by a later start() leaves the new run's state at 1.
				if (mTransferThread == this) mState = 0;
			}
		}

		/**
		 * Sends one file (method 11: file name, data); an acknowledged file moves to the "sent" folder.
		 */
		private boolean sendFile(TZSvcSimpleRequestClass req, File file) {
			// Returns false without moving the file when it cannot be read, when the server's
			// result is not OK, or when the move fails. In the last case the server has the file,
			// but it stays in place and is logged as an error.
			try {
				byte[] data = Files.readAllBytes(file.toPath());
				req.beginPacket();
				req.sendByte(IntHelper.toByte(TZSvcSimpleRequestTypes.cSRSMethodSendDTCFile));
				req.sendString(file.getName());
				req.sendData(data);
				req.finishPacket();
				if (!RemoteDownloadService.getResult(req)) return false;

				File sentDirectory = new File(file.getParentFile(), SENT_DIRECTORY);
				// mkdirs runs only when the folder is missing. For example, <box id>/M_x.DDD moves
				// to <box id>/sent/M_x.DDD.
				return (sentDirectory.isDirectory() || sentDirectory.mkdirs()) && file.renameTo(new File(sentDirectory, file.getName()));
			} catch (IOException e) {
				if (D) Log.d(TAG, "read " + file, e);
				return false;
			}
		}
	}
}
