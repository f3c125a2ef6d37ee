package com.lanteza.wms.logging;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Stand-in for the host's logging: loggers that hand on to java.util.logging, and the global log values
 * that the host adds to its log lines, by key.
 */
public class WMSLoggerFactory
{
	private static Map<String, Object> globalLogValues = new HashMap<String, Object>();

	public static WMSLogger getLogger(Class<?> cls)
	{
		return new WMSLogger(Logger.getLogger(cls.getName()));
	}

	public static synchronized void putGlobalLogValue(String key, Object value)
	{
		globalLogValues.put(key, value);
	}

	public static synchronized Object getGlobalLogValue(String key)
	{
		return globalLogValues.get(key);
	}

	public static synchronized void removeGlobalLogValue(String key)
	{
		globalLogValues.remove(key);
	}

	public static synchronized boolean isGlobalLogValueSet(String key)
	{
		return globalLogValues.containsKey(key);
	}
}
