package com.lanteza.wms.client;

import java.util.Arrays;

/**
 * Stand-in for the host's client connection: a connected client that reports no player
 * version, with its URI, send chunk size and write listener.
 */
public class Client implements IClient
{
	private String uri = null;
	private int[] flashVersion = new int[0];
	private int sendChunkSize = 4096;
	private boolean connected = true;
	private int maximumSetBufferTime = 0;
	private boolean immediateIdle = false;
	private ClientWriteListener writeListener = new ClientWriteListener();

	public Client(String uri)
	{
		this.uri = uri;
	}

	public int testFlashVersion(int[] version)
	{
		return Integer.signum(Arrays.compare(this.flashVersion, version));
	}

	public String getUri()
	{
		return this.uri;
	}

	public int getSendChunkSize()
	{
		return this.sendChunkSize;
	}

	public ClientWriteListener getWriteListener()
	{
		return this.writeListener;
	}

	public boolean isConnected()
	{
		return this.connected;
	}

	/**
	 * Returns the largest buffer time the client may set, 0 for no clamp
	 */
	public int getMaximumSetBufferTime()
	{
		return this.maximumSetBufferTime;
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}
}
