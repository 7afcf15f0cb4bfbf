package de.eltavik.App.ZAARC.RemoteDownload.Data;

/**
 * Plain holder for one row of the dates table: type 0 is a driver card, type 1 a vehicle unit;
 * the last download is in seconds since the epoch.
 */
public class DownloadDate
{
	private final int id;
	private final String number;
	private final String name;
	private final int type;
	private final long lastDownload;

	public DownloadDate(int id, String number, String name, int type, long lastDownload)
	{
		this.id = id;
		this.number = number;
		this.name = name;
		this.type = type;
		this.lastDownload = lastDownload;
	}

	public int getID()
	{
		return id;
	}

	public String getNumber()
	{
		return number;
	}

	public String getName()
	{
		return name;
	}

	public int getType()
	{
		return type;
	}

	public long getLastDownload()
	{
		return lastDownload;
	}
}
