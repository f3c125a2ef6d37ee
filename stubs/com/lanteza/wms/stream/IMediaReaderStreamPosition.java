package com.lanteza.wms.stream;

/**
 * Stand-in for the host's position in a media reader's stream.
 */
public interface IMediaReaderStreamPosition
{
	public boolean isValid();
}
