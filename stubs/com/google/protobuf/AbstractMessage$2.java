package com.google.protobuf;

/**
 * Stand-in for the host's string lookup that PlaylistPlayer calls for its own strings.
 * It decodes nothing: it hands back its String argument unchanged.
 */
public final class AbstractMessage$2
{
	public static String toString(String value, int key)
	{
		return value;
	}
}
