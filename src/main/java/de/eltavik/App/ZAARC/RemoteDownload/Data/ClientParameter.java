package de.eltavik.App.ZAARC.RemoteDownload.Data;

/**
 * Plain holder for one clientParameters row: the telematics server (address, port) of one
 * Bluetooth device; an id of 0 marks an object not yet stored.
 */
public class ClientParameter
{
	private long id;
	private byte bluetoothDeviceType;
	private String bluetoothDeviceId;
	private String name;
	private byte mode;
	private String address;
	private int port;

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

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public byte getMode()
	{
		return mode;
	}

	public void setMode(byte mode)
	{
		this.mode = mode;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}
}
