package de.eltavik.App.ZAARC.RemoteDownload.Helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BluetoothDeviceHelper {

    private BluetoothAdapter mBluetoothAdapter;

    public static final byte BLUETOOTH_DEVICE_TYPE_TRAK = 0x09;
    public static final byte BLUETOOTH_DEVICE_TYPE_KLIF = 0x0a;

    public BluetoothDeviceHelper() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Indicates whether the Bluetooth adapter is currently enabled and ready for use.
     *
     * @return true if the local Bluetooth adapter is enabled; false otherwise
     */
    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * Enables the Bluetooth adapter.
     */
    public void enableBluetooth() {
        mBluetoothAdapter.enable();
    }

    /**
     * Disables the Bluetooth adapter.
     */
    public void disableBluetooth()
    {
        mBluetoothAdapter.disable();
    }

    /**
     * Returns all bonded Bluetooth devices which are compatible with this software.
     *
     * @return a List of compatible bonded Bluetooth devices
     */
    public List<BluetoothDevice> getCompatibleBondedDevices() {
        List<BluetoothDevice> compatibleBondedDevices = new ArrayList<BluetoothDevice>();
        Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();

        if (bondedDevices.size() > 0) {

            for (BluetoothDevice device : bondedDevices) {
                String deviceName = device.getName();

                // Add only TIS Trak and KLIF devices
                if (deviceName != null && (deviceName.startsWith("TIS_TRAK_TACHO_") || deviceName.startsWith("TIS KLIF "))) {
                    compatibleBondedDevices.add(device);
                }
            }
        }

        return compatibleBondedDevices;
    }

    /**
     * Returns the device type of the specified Bluetooth device name, either
     * BLUETOOTH_DEVICE_TYPE_TRAK or BLUETOOTH_DEVICE_TYPE_KLIF.
     *
     * @param bluetoothDeviceName - the name of the Bluetooth as a String
     * @return the type of the Bluetooth device, or 0 if the name is neither a TIS Trak
     * nor a TIS KLIF device name
     */
    public static byte getBluetoothDeviceTypByName(String bluetoothDeviceName) {
        byte type = 0;

        if (bluetoothDeviceName.contains("TIS_TRAK")) {
            type = BLUETOOTH_DEVICE_TYPE_TRAK;
        } else if (bluetoothDeviceName.contains("TIS KLIF")) {
            type = BLUETOOTH_DEVICE_TYPE_KLIF;
        }

        return type;
    }

    /**
     * Returns a String representing a Bluetooth device ID with conformity to the current platform
     * (the ':' character must be removed from the Bluetooth device ID).
     *
     * @param bluetoothDeviceId - the Bluetooth device ID as a String
     * @return the normalized Bluetooth device ID as a String
     */
    public static String getNormalizedBluetoothDeviceId(String bluetoothDeviceId) {
        return bluetoothDeviceId.replace(":", "");
    }
}
