/*
 * Stores nodes in the order they are added, with duplicates allowed and no removal. size and get
 * both read the same list, so an empty playlist has size 0 and every get returns null.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

/**
 * The nodes of a playlist in play order.
 * @see PlaylistPlayer
 */
public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public void addNode(PlaylistNode node)
	{
		this.nodes.add(node);
	}

	public int size()
	{
		return this.nodes.size();
	}

	/**
	 * Returns the node at index, or null outside the list
	 */
	public PlaylistNode get(int index)
	{
		if (index < 0 || index >= this.nodes.size())
			return null;
		return this.nodes.get(index);
	}
}
