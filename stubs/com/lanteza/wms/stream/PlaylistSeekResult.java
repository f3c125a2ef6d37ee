/*
 * Holds a seek's timecodes and stream positions, set by the constructor and only read afterwards.
 */
package com.lanteza.wms.stream;

/**
 * Stand-in for the host's seek result: the position and timecode found in the stream and in its video.
 */
public class PlaylistSeekResult
{
	private long resultTimecode = 0;
	private long resultVideoTimecode = 0;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;

	public PlaylistSeekResult(long resultTimecode, long resultVideoTimecode, IMediaReaderStreamPosition streamPos, IMediaReaderStreamPosition videoStreamPos)
	{
		this.resultTimecode = resultTimecode;
		this.resultVideoTimecode = resultVideoTimecode;
		this.streamPos = streamPos;
		this.videoStreamPos = videoStreamPos;
	}

	public long getResultTimecode()
	{
		return this.resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return this.resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return this.streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return this.videoStreamPos;
	}
}
