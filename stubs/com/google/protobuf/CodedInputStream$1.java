package com.google.protobuf;

/**
 * Stand-in for the host's string lookup that PlaylistPlayer calls for its own strings.
 * It decodes nothing: it hands back its String argument unchanged.
 */
public final class CodedInputStream$1
{
	public static String split(int key, String value)
	{
		return value;
	}
}
