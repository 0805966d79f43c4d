package com.callania.metronomewifi.network.interact;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Service for messages transport.
 * 
 */
public interface MessageDelivery
{
	/**
	 * Serialize specified message into data output stream.
	 * 
	 * @param m specified message
	 * @param output data output stream
	 * @throws IOException if an I/O error occurs
	 */
	public void send(Message m, DataOutputStream output) throws IOException;

	/**
	 * Deserialize message from data input stream.
	 * 
	 * @param input data input stream
	 * @return deserialized message
	 * @throws IOException if an I/O error occurs
	 */
	public Message receive(DataInputStream input) throws IOException;
}
