/*
 * Stand-in for the TIS telematics box with the tachograph (VU) and the inserted driver card: a
 * device, so only a plain replacement. It answers the app's COBS frames on the shared RFCOMM
 * socket: first the echo of the app's frame, then the VU's answer, computed from its data folder
 * (01_overview, 02_activities_YYYY-MM-DD, 03_events_and_faults, 04_detailed_speed,
 * 05_technical_data: the VU's answer data per TREP; the card file: the card's EF blocks).
 * Remote authentication: it sends a few APDUs for the company card and accepts answers that end
 * in 90 00; until then it refuses TREP 01-05 with 0x33. No card file: TREP 06 is refused with 0xFA.
 */
package standins;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import de.eltavik.App.ZAARC.RemoteDownload.Helpers.ByteHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Helpers.CobsHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Helpers.DtcoHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Services.RemoteDownloadService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.UUID;

public class TisBox extends Thread {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final int SUB_MESSAGE_DATA = 251;
	private static final String[] TREP_FILES = { null, "01_overview", "02_activities_", "03_events_and_faults", "04_detailed_speed", "05_technical_data" };
	/** select the company card's certificate, read it, internal authenticate */
	private static final byte[][] APDUS = { hex("00A4020C02C100"), hex("00B00000C2"), hex("0088000010") };

	private final BluetoothDevice mDevice;
	private final File mFolder;
	private final File mCardFile;
	private volatile boolean mStopped;
	private ShadowBluetoothSocket mSocket;

	private int mHoldAfter = -1;
	private int mAnswered;
	private boolean mHolding;

	/** the session's state */
	private boolean mAuthenticated;
	private int mApdu;
	private final Deque<byte[]> mSubMessages = new ArrayDeque<>();

	public TisBox(BluetoothDevice device, File folder, File cardFile) {
		super("TisBox");
		setDaemon(true);
		mDevice = device;
		mFolder = folder;
		mCardFile = cardFile;
	}

	/** Stops answering after the given number of answers in a session, until release(). */
	public synchronized void holdAfter(int answers) {
		mHoldAfter = answers;
	}

	public synchronized void release() {
		mHoldAfter = -1;
		notifyAll();
	}

	public synchronized boolean isHolding() {
		return mHolding;
	}

	public void shutdown() {
		mStopped = true;
		release();
		try {
			if (mSocket != null) {
				mSocket.getOutputStreamSink().close();
				mSocket.getInputStreamFeeder().close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	@Override
	public void run() {
		while (!mStopped) {
			try {
				BluetoothSocket socket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mSocket = Shadow.extract(socket);
				session(mSocket.getOutputStreamSink(), mSocket.getInputStreamFeeder());
			} catch (IOException | RuntimeException e) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	private void session(InputStream fromApp, OutputStream toApp) throws IOException {
		mAuthenticated = false;
		mSubMessages.clear();
		synchronized (this) {
			mAnswered = 0;
		}
		while (!mStopped) {
			byte[] frame = RemoteDownloadService.readFrame(fromApp);
			byte[] echo = frame.clone();
			echo[2] = 3;
			toApp.write(echo);

			byte[] message = CobsHelper.decode(frame);
			if (message.length < 5 || message[message.length - 1] != DtcoHelper.calculateCheckSum(message)) continue;
			byte[] answer = answer(message);
			synchronized (this) {
				while (mAnswered == mHoldAfter && !mStopped) {
					mHolding = true;
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				mHolding = false;
				mAnswered++;
			}
			toApp.write(encode(answer));
			toApp.flush();
		}
	}

	private byte[] answer(byte[] message) {
		boolean wakeUp = ByteHelper.toInt(message[0]) == 0x81;
		int sid = ByteHelper.toInt(message[wakeUp ? 3 : 4]);
		byte[] data = wakeUp ? new byte[0] : Arrays.copyOfRange(message, 5, message.length - 1);
		switch (sid) {
			case 0x81:
				return response(0xC1, hex("EA8F"));
			case 0x10:
				return response(0x50, data);
			case 0x27:
				return authenticate(data);
			case 0x35:
				return response(0x75, new byte[0]);
			case 0x36:
				return transferData(data);
			case 0x83:
				return mSubMessages.isEmpty() ? refusal(sid, 0x22) : mSubMessages.poll();
			case 0x37:
				return response(0x77, new byte[0]);
			case 0x82:
				return response(0xC2, new byte[0]);
			default:
				return refusal(sid, 0x11);
		}
	}

	private byte[] authenticate(byte[] data) {
		if (data.length > 0 && data[0] == 1) {
			mApdu = 0;
		} else if (data.length > 2 && data[0] == 2 && mApdu < APDUS.length
				&& data[data.length - 2] == (byte) 0x90 && data[data.length - 1] == 0) {
			mApdu++;
		} else {
			return refusal(0x27, 0x35);
		}
		if (mApdu == APDUS.length) {
			mAuthenticated = true;
			return response(0x67, new byte[] { data[0] });
		}
		ByteArrayOutputStream apdu = new ByteArrayOutputStream();
		apdu.write(data[0]);
		apdu.writeBytes(APDUS[mApdu]);
		return response(0x67, apdu.toByteArray());
	}

	private byte[] transferData(byte[] data) {
		int trep = data.length > 0 ? data[0] : 0;
		if (trep < 1 || trep > 6) return refusal(0x36, 0x12);
		if (trep <= 5 && !mAuthenticated) return refusal(0x36, 0x33);

		File file;
		if (trep == 6) {
			file = mCardFile;
		} else if (trep == 2 && data.length == 5) {
			long day = ((long) ByteHelper.toInt(data[1]) << 24) | (ByteHelper.toInt(data[2]) << 16) | (ByteHelper.toInt(data[3]) << 8) | ByteHelper.toInt(data[4]);
			file = new File(mFolder, TREP_FILES[2] + Instant.ofEpochSecond(day).atZone(ZoneOffset.UTC).toLocalDate());
		} else {
			file = new File(mFolder, TREP_FILES[trep]);
		}
		byte[] content;
		try {
			content = Files.readAllBytes(file.toPath());
		} catch (IOException | RuntimeException e) {
			return refusal(0x36, trep == 6 ? 0xFA : 0x31);
		}

		if (content.length + 2 < 0xFF) {
			byte[] answer = new byte[content.length + 1];
			answer[0] = (byte) trep;
			System.arraycopy(content, 0, answer, 1, content.length);
			return response(0x76, answer);
		}
		mSubMessages.clear();
		int counter = 1;
		int position = 0;
		while (true) {
			int length = Math.min(SUB_MESSAGE_DATA, content.length - position);
			byte[] answer = new byte[length + 3];
			answer[0] = (byte) trep;
			answer[1] = (byte) (counter >> 8);
			answer[2] = (byte) counter;
			System.arraycopy(content, position, answer, 3, length);
			mSubMessages.add(response(0x76, answer));
			position += length;
			counter++;
			if (length < SUB_MESSAGE_DATA) break;
		}
		return mSubMessages.poll();
	}

	/** 80 F0 EE LEN SID data CS */
	private static byte[] response(int sid, byte[] data) {
		byte[] message = new byte[data.length + 6];
		message[0] = (byte) 0x80;
		message[1] = (byte) 0xF0;
		message[2] = (byte) 0xEE;
		message[3] = (byte) (data.length + 1);
		message[4] = (byte) sid;
		System.arraycopy(data, 0, message, 5, data.length);
		message[message.length - 1] = DtcoHelper.calculateCheckSum(message);
		return message;
	}

	private static byte[] refusal(int sid, int code) {
		return response(0x7F, new byte[] { (byte) sid, (byte) code });
	}

	/**
	 * COBS frame of an answer as the box sends it: 0, code, 3, data with each zero replaced by the
	 * distance to the next code, 0; a run of 254 bytes without a zero gets a code of 0xFF and an
	 * extra code byte.
	 */
	static byte[] encode(byte[] message) {
		byte[] out = new byte[message.length * 2 + 8];
		int size = 3;
		int code = 1;
		for (byte value : message) {
			if (value == 0) {
				out[code] = (byte) (size - code);
				code = size++;
			} else {
				if (size - code == 0xFF) {
					out[code] = (byte) 0xFF;
					code = size++;
				}
				out[size++] = value;
			}
		}
		out[code] = (byte) (size - code);
		out[2] = 3;
		return Arrays.copyOf(out, size + 1);
	}

	private static byte[] hex(String text) {
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}
}
