/*
 * Carries the limits the reader is given for one pass. reset() restores the defaults of a fresh
 * object for everything except the chunk size, which persists across passes once set.
 */
package com.lanteza.wms.stream.file;

/**
 * What one write pass of the reader may send: up to the max timecode, the video frame types in the
 * video filter (a mask: 1 key, 2 inter, 4 disposable frames; 7 = all), audio unless filtered or skipped.
 */
public class PlaylistWriteControl
{
	/**
	 * 0 until it is set; reset() keeps whatever value was set.
	 */
	private int chunkSize = 0;
	private long maxTC = 0;
	/**
	 * The bits combine: 3 sends key and inter frames and drops disposable ones, 1 sends key frames
	 * only, and 0 allows no video frame type.
	 */
	private int videoFilter = 7;
	/**
	 * Both flags are false by default, so audio is written unless one of them is set.
	 */
	private boolean audioFilter = false;
	private boolean skipAudio = false;
	private boolean writeGeneratedKeyFrameSendSeekFrame = false;

	/**
	 * Returns to a pass's defaults; the chunk size is kept
	 */
	public void reset()
	{
		this.maxTC = 0;
		this.videoFilter = 7;
		this.audioFilter = false;
		this.skipAudio = false;
		this.writeGeneratedKeyFrameSendSeekFrame = false;
	}

	public int getChunkSize()
	{
		return this.chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public long getMaxTC()
	{
		return this.maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return this.videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return this.audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return this.skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}

	public void setWriteGeneratedKeyFrameSendSeekFrame(boolean writeGeneratedKeyFrameSendSeekFrame)
	{
		this.writeGeneratedKeyFrameSendSeekFrame = writeGeneratedKeyFrameSendSeekFrame;
	}
}
