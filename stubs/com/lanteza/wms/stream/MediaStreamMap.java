package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.VHost;

/**
 * Stand-in for the host's streams of an application instance, with their instance and virtual host.
 */
public class MediaStreamMap
{
	private IApplicationInstance appInstance = null;
	private VHost vhost = null;

	public MediaStreamMap(IApplicationInstance appInstance, VHost vhost)
	{
		this.appInstance = appInstance;
		this.vhost = vhost;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	public VHost getVHost()
	{
		return this.vhost;
	}
}
