package com.lanteza.wms.application;

/**
 * Stand-in for the host's application instance, made by the host with its storage folder.
 */
public class ApplicationInstance implements IApplicationInstance
{
	private String streamStoragePath = null;

	public ApplicationInstance(String streamStoragePath)
	{
		this.streamStoragePath = streamStoragePath;
	}

	public String getStreamStoragePath()
	{
		return this.streamStoragePath;
	}
}
