/*
 * Holds one typed value of a log message as text plus a type code, tied to its message through
 * logMessageId. The typed accessors write code and text together, and they read a value back only
 * when the code matches, returning 0 otherwise.
 */
package de.eltavik.App.ZAARC.RemoteDownload.Data;

public class LogMessageField
{
	// Constants
	public static final int eLogMessageFieldTypeNULL = 0;

	/**
	 * MIN and MAX bound the valid codes 1 to 6; NULL (0) lies outside that range and is also the
	 * starting value of a new field's type, since the constructor sets nothing.
	 */
	public static final int eLogMessageFieldTypeMIN  = 1;
	public static final int eLogMessageFieldTypeByte = 1;
	public static final int eLogMessageFieldTypeWord = 2;
	public static final int eLogMessageFieldTypeDWord = 3;
	public static final int eLogMessageFieldTypeLong = 4;
	public static final int eLogMessageFieldTypeString = 5;
	public static final int eLogMessageFieldTypeBool = 6;
	public static final int eLogMessageFieldTypeMAX  = 6;

	private long   id;
	private int    logMessageFieldType;
	private String logMessageFieldValue;
	private long   logMessageId;

	public LogMessageField ()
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

	public int getLogMessageFieldType ()
	{
		return logMessageFieldType;
	}

	public void setLogMessageFieldType (int logMessageFieldType)
	{
		this.logMessageFieldType = logMessageFieldType;
	}

	public String getLogMessageFieldValue ()
	{
		return logMessageFieldValue;
	}

	public void setLogMessageFieldValue (String logMessageFieldValue)
	{
		this.logMessageFieldValue = logMessageFieldValue;
	}

	public long getLogMessageId ()
	{
		return logMessageId;
	}

	public void setLogMessageId (long logMessageId)
	{
		this.logMessageId = logMessageId;
	}

	public void setAsLong (long value)
	{
		setLogMessageFieldType (eLogMessageFieldTypeLong);
		setLogMessageFieldValue (Long.toString (value));
	}

	/**
	 * Any other type code gives 0, e.g. after setAsByte((byte) 7) this returns 0, not 7; parseLong
	 * throws if the stored text is not a number.
	 */
	public long getAsLong ()
	{
		return getLogMessageFieldType () == eLogMessageFieldTypeLong ?
			Long.parseLong (getLogMessageFieldValue ()) : 0;
	}

	public void setAsByte (byte value)
	{
		setLogMessageFieldType (eLogMessageFieldTypeByte);
		setLogMessageFieldValue (Byte.toString (value));
	}

	public byte getAsByte ()
	{
		return getLogMessageFieldType () == eLogMessageFieldTypeByte ?
			Byte.parseByte (getLogMessageFieldValue ()) : 0;
	}
}
