/*
 * Stand-in for the telematics server (a server that commands other machines, so only a plain
 * replacement): plain Java on this machine's loopback, speaking TZSvcSimpleRequestClass like the
 * app. From its data folder it serves, per box (folder named by the box's Bluetooth id), the job
 * sync (client.properties: update_timestamp, name, mode, address, port; jobs: one job a line),
 * stores what it receives (log_messages.txt, files/) and answers the card-reader methods as a
 * company card (every APDU answered with 90 00; no card for an unknown box).
 * Alone: java -cp ... standins.TelematicsServer <data folder> [port]
 */
package standins;

import de.eltavik.App.ZAARC.RemoteDownload.Helpers.IntHelper;
import de.eltavik.App.ZAARC.RemoteDownload.Telematik.TZSvcSimpleRequestClass;
import de.eltavik.App.ZAARC.RemoteDownload.Telematik.TZSvcSimpleRequestTypes;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Properties;

/**
 * Accepts connections on the loopback address and runs each on its own thread through session(),
 * which reads two leading longs, then answers method bytes until end of session, end of stream or
 * an error. Each answer is framed by beginPacket and finishPacket. Login picks the box folder that
 * the later methods read from and write to; that folder and the card-reader flag live only as long
 * as the session. Files received and log messages are written into the box folder.
 */
public class TelematicsServer extends Thread {
	public static final int PORT = 9005;

	private final File mFolder;
	private final ServerSocket mServerSocket;

	public TelematicsServer(File folder, int port) throws IOException {
		super("TelematicsServer");
		// Daemon, so an open server does not keep the JVM alive when the run ends.
		setDaemon(true);
		mFolder = folder;
		mServerSocket = new ServerSocket();
		// Lets a new run bind the port again while the previous run's connections are still
		// closing.
		mServerSocket.setReuseAddress(true);
		mServerSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	public static void main(String[] args) throws IOException {
		TelematicsServer server = new TelematicsServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : PORT);
		System.out.println("server: listening on " + server.mServerSocket.getLocalSocketAddress());
		// run() is called on the calling thread, not start(), so main blocks until the socket
		// closes.
		server.run();
	}

	public void shutdown() throws IOException {
		// Closing makes accept() throw, and run() then ends; sessions already open keep going.
		mServerSocket.close();
	}

	@Override
	public void run() {
		while (!mServerSocket.isClosed()) {
			try {
				Socket socket = mServerSocket.accept();
				new Thread(() -> session(socket), "TelematicsSession").start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void session(Socket socket) {
		TZSvcSimpleRequestClass req = new TZSvcSimpleRequestClass();
		TZSvcSimpleRequestClass.ByteWrapper b = new TZSvcSimpleRequestClass.ByteWrapper();
		TZSvcSimpleRequestClass.LongWrapper l = new TZSvcSimpleRequestClass.LongWrapper();
		TZSvcSimpleRequestClass.StringWrapper s = new TZSvcSimpleRequestClass.StringWrapper();
		TZSvcSimpleRequestClass.DataWrapper d = new TZSvcSimpleRequestClass.DataWrapper(0);
		try {
			// Blocking reads on this socket are limited to 10 seconds.
			socket.setSoTimeout(10000);
			req.setSocket(socket);
			// The two leading longs are read and not used; the session ends if either is missing.
			if (!req.getLong(l) || !req.getLong(l)) return;

			File box = null;
			boolean cardReader = false;
			while (req.getByte(b)) {
				// Masked to read the byte as 0 to 255.
				int method = b.getBuffer() & 0xff;
				boolean ok;
				// Every answer lies between beginPacket and finishPacket; the returns that end the
				// session skip finishPacket, and end of session sends no answer at all.
				req.beginPacket();
				switch (method) {
					case TZSvcSimpleRequestTypes.cSRSMethodEndSession:
						return;
					case TZSvcSimpleRequestTypes.cSRSMethodLoginID:
						// The first byte is read and not used. The box is set even when its folder
						// is missing, so the later methods check for the folder or for
						// client.properties.
						if (!req.getByte(b) || !req.getString(s)) return;
						box = new File(mFolder, s.getBuffer());
						log("login " + s.getBuffer() + (box.isDirectory() ? "" : " (unknown box)"));
						result(req, box.isDirectory());
						break;
					case TZSvcSimpleRequestTypes.cSRSMethodGetUpdateTimestamp:
						Properties client = clientProperties(box);
						result(req, client != null);
						// A missing update_timestamp sends 0.
						if (client != null) req.sendLong(Long.parseLong(client.getProperty("update_timestamp", "0").trim()));
						break;
					case TZSvcSimpleRequestTypes.cSRSMethodGetJobsAndClientParams:
						client = clientProperties(box);
						result(req, client != null);
						if (client != null) sendJobsAndClientParameters(req, client, box);
						break;
					case TZSvcSimpleRequestTypes.cSRSMethodSendLogMsgs:
						// Without a login the messages are not read, and the answer is a failure.
						ok = box != null && receiveLogMessages(req, box);
						result(req, ok);
						break;
					case TZSvcSimpleRequestTypes.cSRSMethodOpenCardReader:
						// Open only for a logged-in, known box; the send and close methods answer
						// with this flag.
						cardReader = box != null && box.isDirectory();
						log("company card " + (cardReader ? "opened" : "not available"));
						result(req, cardReader);
						break;
					case TZSvcSimpleRequestTypes.cSRSMethodSendToCardReader:
						// The command is read but never inspected; while the reader is open every
						// command gets 90 00.
						if (!req.getData(d, 1024)) return;
						result(req, cardReader);
						if (cardReader) req.sendData(new byte[] { (byte) 0x90, 0x00 });
						break;
					case TZSvcSimpleRequestTypes.cSRSMethodCloseCardReader:
						result(req, cardReader);
						// The answer uses the flag as it was, so a second close fails.
						cardReader = false;
						break;
					case TZSvcSimpleRequestTypes.cSRSMethodSendDTCFile:
						// Name and content are read before any check, so a refused file still uses
						// up its bytes from the stream.
						if (!req.getString(s) || !req.getData(d, 16 * 1024 * 1024)) return;
						// Names with other characters are refused: "a/b.ddd" fails, "a_b.ddd" is
						// stored.
						ok = box != null && box.isDirectory() && s.getBuffer().matches("[A-Za-z0-9_.-]+");
						if (ok) {
							File files = new File(box, "files");
							ok = (files.isDirectory() || files.mkdirs());
							if (ok) Files.write(new File(files, s.getBuffer()).toPath(), d.getBuffer());
							log("received file " + s.getBuffer() + " (" + d.getBuffer().length + " bytes)");
						}
						result(req, ok);
						break;
					default:
						// An unknown method gets a failure and ends the session.
						result(req, false);
						req.finishPacket();
						return;
				}
				req.finishPacket();
			}
		} catch (IOException | RuntimeException e) {
			log("session failed: " + e);
		} finally {
			req.close();
		}
	}

	private static void log(String text) {
		System.out.println("server: " + text);
	}

	private static void result(TZSvcSimpleRequestClass req, boolean ok) {
		req.sendByte(IntHelper.toByte(ok ? TZSvcSimpleRequestTypes.cSRCResultOK : TZSvcSimpleRequestTypes.cSRCResultGeneralFail));
	}

	/**
	 * Null without a login or without client.properties, which makes the caller answer with a
	 * failure.
	 */
	private static Properties clientProperties(File box) throws IOException {
		File file = box == null ? null : new File(box, "client.properties");
		if (file == null || !file.isFile()) return null;
		Properties properties = new Properties();
		try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		return properties;
	}

	/**
	 * Client parameters (name, mode, address, port as text), then the jobs: a count, and per job
	 * id, mode, four execution times, type, state and, for type 1, the transfer settings.
	 */
	private static void sendJobsAndClientParameters(TZSvcSimpleRequestClass req, Properties client, File box) throws IOException {
		req.sendString(client.getProperty("name", ""));
		req.sendByte((byte) Integer.parseInt(client.getProperty("mode", "0").trim()));
		req.sendString(client.getProperty("address", ""));
		// The port goes as text, not as a number.
		req.sendString(client.getProperty("port", "0").trim());

		File jobsFile = new File(box, "jobs");
		// A missing jobs file sends no jobs; blank lines and lines starting with # are left out.
		List<String> jobs = jobsFile.isFile() ? Files.readAllLines(jobsFile.toPath()) : List.of();
		jobs = jobs.stream().map(String::trim).filter(line -> !line.isEmpty() && !line.startsWith("#")).toList();
		// The cast keeps the low 8 bits: 300 jobs would send 44.
		req.sendByte((byte) jobs.size());
		for (String job : jobs) {
			// Fields: id, mode, four times, type, state, and for type 1 ten more, of which the
			// third and fourth are longs. A short line or a non-number throws a RuntimeException,
			// which session() logs before closing.
			String[] v = job.split("\\s+");
			req.sendLong(Long.parseLong(v[0]));
			req.sendByte((byte) Integer.parseInt(v[1]));
			for (int i = 2; i < 6; i++) req.sendLong(Long.parseLong(v[i]));
			int type = Integer.parseInt(v[6]);
			req.sendByte((byte) type);
			req.sendByte((byte) Integer.parseInt(v[7]));
			if (type == 1) {
				for (int i = 8; i < 18; i++) {
					if (i == 10 || i == 11) req.sendLong(Long.parseLong(v[i]));
					else req.sendByte((byte) Integer.parseInt(v[i]));
				}
			}
		}
		log("sent client parameters and " + jobs.size() + " job(s) to " + box.getName());
	}

	/**
	 * Log messages: type, then fields (type, value: 1 a byte, 4 a long) up to a 0, until a type 0.
	 */
	private static boolean receiveLogMessages(TZSvcSimpleRequestClass req, File box) throws IOException {
		TZSvcSimpleRequestClass.ByteWrapper b = new TZSvcSimpleRequestClass.ByteWrapper();
		TZSvcSimpleRequestClass.LongWrapper l = new TZSvcSimpleRequestClass.LongWrapper();
		StringBuilder text = new StringBuilder();
		int count = 0;
		// A failed read ends the loops as a 0 would, and the messages read so far are still
		// stored.
		while (req.getByte(b) && b.getBuffer() != 0) {
			text.append("type=").append(b.getBuffer());
			while (req.getByte(b) && b.getBuffer() != 0) {
				int fieldType = b.getBuffer();
				if (fieldType == 1) {
					if (!req.getByte(b)) return false;
					text.append(' ').append(b.getBuffer());
				} else if (fieldType == 4) {
					if (!req.getLong(l)) return false;
					text.append(' ').append(l.getBuffer());
				}
			}
			text.append('\n');
			count++;
		}
		// Checked after reading, so an unknown box still has its whole message list consumed
		// before the failure answer.
		if (!box.isDirectory()) return false;
		// Appends to the file, creating it on first use.
		Files.writeString(new File(box, "log_messages.txt").toPath(), text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		log("stored " + count + " log message(s) of " + box.getName());
		return true;
	}
}
