package com.lanteza.wms.client;

/**
 * Stand-in for the host's listener on the writes to the client: the pending tracker is that of the data
 * now being written, the last tracker the newest one whose data has been handed to the client.
 */
public class ClientWriteListener
{
	private ClientResponseTracker pendingTracker = new ClientResponseTracker();
	private ClientResponseTracker lastTracker = null;

	public ClientResponseTracker getPendingTracker()
	{
		return this.pendingTracker;
	}

	public ClientResponseTracker getLastTracker()
	{
		return this.lastTracker;
	}

	/**
	 * The host: the pending data, size bytes, was handed over and sent bytes of it have gone out
	 */
	public void reportSent(long size, long sent)
	{
		this.pendingTracker.size = size;
		this.pendingTracker.sent = sent;
		this.lastTracker = this.pendingTracker;
		this.pendingTracker = new ClientResponseTracker();
	}
}
