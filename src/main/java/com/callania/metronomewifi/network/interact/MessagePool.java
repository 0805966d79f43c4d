package com.callania.metronomewifi.network.interact;

/**
 * Message pool.
 * 
 */
public interface MessagePool
{
	/**
	 * Recycle a specified message.
	 * 
	 * @param message specified message
	 */
	public void recycle(Message message);
}
