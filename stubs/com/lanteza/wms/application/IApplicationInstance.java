package com.lanteza.wms.application;

/**
 * Stand-in for the host's application instance: where its media files are stored.
 */
public interface IApplicationInstance
{
	public String getStreamStoragePath();
}
