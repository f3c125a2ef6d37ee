package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's tracker of one write to the client: the bytes in it, the bytes of them sent,
 * and what the writers put in it by key.
 */
public class ClientResponseTracker
{
	private Map<String, Object> info = new HashMap<String, Object>();
	long size = 0;
	long sent = 0;

	public void putInfo(String key, Object value)
	{
		this.info.put(key, value);
	}

	public Object getInfo(String key)
	{
		return this.info.get(key);
	}

	public long getSent()
	{
		return this.sent;
	}

	public long getSize()
	{
		return this.size;
	}
}
