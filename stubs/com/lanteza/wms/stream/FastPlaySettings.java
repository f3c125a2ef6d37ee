package com.lanteza.wms.stream;

/**
 * Stand-in for the host's fast play settings of a stream: the start timecode and offset of the play.
 */
public class FastPlaySettings
{
	private long startTC = 0;
	private long startTCOffset = 0;

	public long getStartTC()
	{
		return this.startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return this.startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
