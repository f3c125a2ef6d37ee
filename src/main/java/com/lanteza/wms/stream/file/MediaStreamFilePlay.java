/*
 * Holds a single pacing flag, true unless set otherwise; the example clears it when --unthrottled
 * is given.
 */
package com.lanteza.wms.stream.file;

/**
 * The player of a stream that plays files: it says whether the copy loop paces itself to real time.
 * @see PlaylistPlayer#startPlay()
 */
public class MediaStreamFilePlay
{
	private boolean throttled = true;

	public boolean isThrottled()
	{
		return this.throttled;
	}

	public void setThrottled(boolean throttled)
	{
		this.throttled = throttled;
	}
}
