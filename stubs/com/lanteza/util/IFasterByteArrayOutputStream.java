package com.lanteza.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the host's output stream helpers. This host has no WOWZ sessions (protocol 4): every
 * output stream is a plain one (protocol 0), and a session writes the bytes straight through.
 */
public interface IFasterByteArrayOutputStream
{
	public static int getProtocol(OutputStream os)
	{
		return 0;
	}

	public static WOWZSession getWOWZSession(OutputStream os)
	{
		return new WOWZSession();
	}

	public static class WOWZSession
	{
		public void wrapWrite(OutputStream os, byte[] data, int offset, int length) throws IOException
		{
			os.write(data, offset, length);
		}
	}
}
