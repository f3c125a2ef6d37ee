/*
 * Collects what one reader pass produced. Two parts are cleared on separate schedules: reset()
 * starts a pass and resetPacketCounts starts a new count, so the packet counts can span several
 * passes.
 */
package com.lanteza.wms.stream.file;

/**
 * What the reader wrote: whether it hit the end, the packets written since the last count reset and
 * the first and last timecode written in this pass (-1 when none).
 */
public class PlaylistReaderWriteResults
{
	private boolean hitEnd = false;
	private int audioPackets = 0;
	private int videoPackets = 0;
	/**
	 * -1 stands for no tag written yet, and reset() puts both timecodes back to -1.
	 */
	private long firstTC = -1;
	private long lastTC = -1;

	/**
	 * Starts a pass: clears the end and the timecodes, keeps the packet counts
	 */
	public void reset()
	{
		this.hitEnd = false;
		this.firstTC = -1;
		this.lastTC = -1;
	}

	public void resetPacketCounts()
	{
		this.audioPackets = 0;
		this.videoPackets = 0;
	}

	public boolean isHitEnd()
	{
		return this.hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	public void incAudioPackets()
	{
		this.audioPackets++;
	}

	public int getAudioPackets()
	{
		return this.audioPackets;
	}

	public void incVideoPackets()
	{
		this.videoPackets++;
	}

	public int getVideoPackets()
	{
		return this.videoPackets;
	}

	public long getFirstTC()
	{
		return this.firstTC;
	}

	public void setFirstTC(long firstTC)
	{
		this.firstTC = firstTC;
	}

	public long getLastTC()
	{
		return this.lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}
}
