/*
 * Holds one log message row: its row id, the Bluetooth device type and id it belongs to, and its
 * message type; the message's fields are kept in a separate table and point back to the row id.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Data;

public class LogMessage
{
	private long   id;
	private byte   bluetoothDeviceType;
	private String bluetoothDeviceId;
	private byte   logMsgType;

	public LogMessage ()
	{
	}

	public long getId ()
	{
		return id;
	}

	public void setId (long id)
	{
		this.id = id;
	}

	public byte getBluetoothDeviceType ()
	{
		return bluetoothDeviceType;
	}

	public void setBluetoothDeviceType (byte bluetoothDeviceType)
	{
		this.bluetoothDeviceType = bluetoothDeviceType;
	}

	public String getBluetoothDeviceId ()
	{
		return bluetoothDeviceId;
	}

	public void setBluetoothDeviceId (String bluetoothDeviceId)
	{
		this.bluetoothDeviceId = bluetoothDeviceId;
	}

	public byte getLogMsgType ()
	{
		return logMsgType;
	}

	public void setLogMsgType (byte logMsgType)
	{
		this.logMsgType = logMsgType;
	}
}
