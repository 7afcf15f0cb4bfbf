/*
 * Plain holder for one synchronisations row, mirroring its id, device type, device id and
 * timestamp columns; SynchronisationsDataSource fills it from cursors and writes it back.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Data;

public class Synchronisation
{
	/**
	 * Stays 0 until the row is stored, and SynchronisationsDataSource reads 0 as never inserted.
	 */
	private long id;
	private byte bluetoothDeviceType;
	private String bluetoothDeviceId;
	private long timestamp;

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public byte getBluetoothDeviceType()
	{
		return bluetoothDeviceType;
	}

	public void setBluetoothDeviceType(byte bluetoothDeviceType)
	{
		this.bluetoothDeviceType = bluetoothDeviceType;
	}

	public String getBluetoothDeviceId()
	{
		return bluetoothDeviceId;
	}

	public void setBluetoothDeviceId(String bluetoothDeviceId)
	{
		this.bluetoothDeviceId = bluetoothDeviceId;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}
}
