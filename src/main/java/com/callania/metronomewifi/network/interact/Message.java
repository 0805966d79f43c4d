package com.callania.metronomewifi.network.interact;

/**
 * Network message.
 * 
 */
public interface Message
{
	/**
	 * The main message method.
	 * 
	 * @param interactor carrier of the message
	 */
	public void handle(Interactor interactor);
}
