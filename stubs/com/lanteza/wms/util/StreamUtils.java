package com.lanteza.wms.util;

import com.lanteza.wms.amf.AMFObj;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for the host's packet writer: this host's client stream is an FLV file, so a packet is
 * written as one FLV tag.
 */
public class StreamUtils
{
	/**
	 * Writes one FLV tag of type header[0] at timecode header[2] holding header[1] bytes of data (none
	 * when data is null), stream id 0, then the previous-tag size; returns the bytes written
	 */
	public static int directOutput(byte[] data, int[] header, boolean isAbsolute, int src, OutputStream os, AMFObj amfObj, byte[] buffer, int chunkSize)
	{
		int size = data == null ? 0 : header[1];
		ByteBuffer tag = ByteBuffer.allocate(11 + size + 4);
		tag.putInt((header[0] << 24) | size);
		tag.putInt((header[2] << 8) | (header[2] >>> 24));
		tag.position(11);
		if (size > 0)
			tag.put(data, 0, size);
		tag.putInt(11 + size);
		try
		{
			os.write(tag.array());
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		return tag.capacity();
	}
}
