package com.lanteza.wms.application;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's properties: named string values, read as a string, int or boolean; the
 * default when the name is not set or the value is not of that kind.
 */
public class WMSProperties
{
	private Map<String, String> properties = new HashMap<String, String>();

	public void setProperty(String name, String value)
	{
		this.properties.put(name, value);
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		String value = this.properties.get(name);
		return value == null ? defaultValue : value;
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		try
		{
			return Integer.parseInt(this.getPropertyStr(name, "").trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		String value = this.properties.get(name);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
