package com.lanteza.wms.client;

/**
 * Stand-in for the host's client connection.
 */
public interface IClient
{
	/**
	 * Compares the client's player version with the given one: -1, 0 or 1
	 */
	public int testFlashVersion(int[] version);

	public String getUri();
}
