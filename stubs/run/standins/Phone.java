/*
 * Test host (stand-in for the phone around the app): Bluetooth on or off with the TIS box stand-in
 * paired, the telematics server stand-in listening on this machine, and the settings a user left.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

public class Phone {
	public static final String BOX_ADDRESS = "00:11:22:33:44:55";

	public final BluetoothDevice device;
	public final TisBox box;
	public final TelematicsServer server;
	public final File serverFolder;

	/**
	 * @param serverData the server's data folder, copied under target/ so that a run leaves it as
	 *                   it was; null: the server is down
	 */
	public Phone(File boxFolder, File cardFile, String boxName, boolean bluetoothOn, File serverData) throws IOException {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(bluetoothOn);
		device = adapter.getRemoteDevice(BOX_ADDRESS);
		shadowOf(device).setName(boxName);
		shadowOf(adapter).setBondedDevices(Set.of(device));
		box = new TisBox(device, boxFolder, cardFile);
		box.start();

		if (serverData != null) {
			serverFolder = Files.createTempDirectory(Path.of("target").toAbsolutePath(), "server").toFile();
			copy(serverData.toPath(), serverFolder.toPath());
			server = new TelematicsServer(serverFolder, TelematicsServer.PORT);
			server.start();
		} else {
			serverFolder = null;
			server = null;
		}
	}

	public Phone() throws IOException {
		this(new File("stubs/data/box"), new File("stubs/data/box/card"), "TIS_TRAK_TACHO_0001", true, new File("stubs/data/server"));
	}

	/** Stores the values of a properties file as a user left them in the settings. */
	public static void loadSettings(File file) throws IOException {
		Properties properties = new Properties();
		try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		for (String key : properties.stringPropertyNames()) {
			String value = properties.getProperty(key).trim();
			if (value.equals("true") || value.equals("false")) editor.putBoolean(key, Boolean.parseBoolean(value));
			else if (key.equals("version")) editor.putInt(key, Integer.parseInt(value));
			else editor.putString(key, value);
		}
		editor.commit();
	}

	public void shutdown() throws IOException {
		box.shutdown();
		if (server != null) server.shutdown();
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) Files.createDirectories(target);
				else Files.copy(path, target);
			}
		}
	}
}
