package com.google.protobuf;

/**
 * Stand-in for the host's string lookup that PlaylistPlayer calls for its own strings.
 * It decodes nothing: it hands back its String argument unchanged.
 */
public final class AbstractMessageLite$1
{
	public static String startsWith(String value, int key, int salt)
	{
		return value;
	}
}
