package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;

import java.util.Map;

/**
 * Stand-in for the host's media reader factory: a new reader of the class that the virtual host's media
 * readers name for the extension, or null when they name none.
 */
public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, Map<String, Class<? extends IMediaReader>> mediaReaders, String ext)
	{
		Class<? extends IMediaReader> readerClass = mediaReaders.get(ext);
		if (readerClass == null)
			return null;
		try
		{
			return readerClass.getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
