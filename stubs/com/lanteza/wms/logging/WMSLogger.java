package com.lanteza.wms.logging;

import com.lanteza.wms.stream.IMediaStream;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host's logger: hands on to a java.util.logging logger; debug is its FINE level.
 */
public class WMSLogger
{
	private Logger logger = null;

	public WMSLogger(Logger logger)
	{
		this.logger = logger;
	}

	public boolean isDebugEnabled()
	{
		return this.logger.isLoggable(Level.FINE);
	}

	public void debug(String message)
	{
		this.logger.fine(message);
	}

	public void error(String message)
	{
		this.logger.severe(message);
	}

	public void error(String message, Throwable throwable)
	{
		this.logger.log(Level.SEVERE, message, throwable);
	}

	public void info(String message, IMediaStream stream, String category, String event, int status, String context)
	{
		this.event(Level.INFO, message, stream, category, event, status, context);
	}

	public void warn(String message, IMediaStream stream, String category, String event, int status, String context)
	{
		this.event(Level.WARNING, message, stream, category, event, status, context);
	}

	private void event(Level level, String message, IMediaStream stream, String category, String event, int status, String context)
	{
		this.logger.log(level, stream.getName() + " " + category + " " + event + " " + status + " " + context + (message == null ? "" : " " + message));
	}
}
