package com.lanteza.wms.vhost;

import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFLV;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's virtual host: its media readers by extension, here only FLV.
 */
public class VHost
{
	private Map<String, Class<? extends IMediaReader>> mediaReaders = new HashMap<String, Class<? extends IMediaReader>>();

	public VHost()
	{
		this.mediaReaders.put("flv", MediaReaderFLV.class);
	}

	public Map<String, Class<? extends IMediaReader>> getMediaReaders()
	{
		return this.mediaReaders;
	}
}
