/*
 * A mutable holder for one playlist entry. The caller sets the name, extension and range before
 * play, and the player later records the start and stop timecodes it finds, with -1 meaning not
 * yet known. getDuration combines the two only once both are set.
 */
package com.lanteza.wms.stream.file;

/**
 * One item of a play request: the stream to play, the range to play (ms; a start of 0 plays from the start,
 * a length of -1 to the end, 0 the single frame at the start) and the start and stop timecodes found for it
 * (-1 until known).
 */
public class PlaylistNode
{
	private String name = null;
	private String streamExt = null;
	/**
	 * Empty by default, and this class has no setter for it, so it stays empty.
	 */
	private String queryStr = "";
	private double playStart = 0.0;
	private double playLen = -1.0;
	/**
	 * This class has no setter for it, so it is always 0 here.
	 */
	private int playReset = 0;
	private long startTC = -1;
	private long stopTC = -1;
	/**
	 * Lets the stream-not-found notice go out once per node; the play test sees it only once even
	 * though the playlist is reset and played again.
	 */
	private boolean sentStreamNotFound = false;

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getStreamExt()
	{
		return this.streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryStr()
	{
		return this.queryStr;
	}

	public double getPlayStart()
	{
		return this.playStart;
	}

	public void setPlayStart(double playStart)
	{
		this.playStart = playStart;
	}

	public double getPlayLen()
	{
		return this.playLen;
	}

	public void setPlayLen(double playLen)
	{
		this.playLen = playLen;
	}

	public int getPlayReset()
	{
		return this.playReset;
	}

	public long getStartTC()
	{
		return this.startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public boolean isStartTCValid()
	{
		return this.startTC >= 0;
	}

	public long getStopTC()
	{
		return this.stopTC;
	}

	public void setStopTC(long stopTC)
	{
		this.stopTC = stopTC;
	}

	public boolean isStopTCValid()
	{
		return this.stopTC >= 0;
	}

	public boolean isSentStreamNotFound()
	{
		return this.sentStreamNotFound;
	}

	public void setSentStreamNotFound(boolean sentStreamNotFound)
	{
		this.sentStreamNotFound = sentStreamNotFound;
	}

	/**
	 * Returns the known length of the node: stop less start once both are known, else 0
	 */
	public long getDuration()
	{
		// Both timecodes must be at least 0. Start 1000 and stop 3500 give 2500; a stop still at
		// -1 gives 0, the same as a node of zero length.
		if (this.isStartTCValid() && this.isStopTCValid())
			return this.stopTC - this.startTC;
		return 0;
	}
}
