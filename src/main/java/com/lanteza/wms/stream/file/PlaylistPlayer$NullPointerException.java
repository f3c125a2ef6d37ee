/*
 * An unchecked exception type with no members of its own apart from a fixed serial version id.
 */
package com.lanteza.wms.stream.file;

/**
 * The unchecked exception that PlaylistPlayer's guarded calls catch.
 */
public class PlaylistPlayer$NullPointerException extends RuntimeException
{
	private static final long serialVersionUID = 1L;
}
