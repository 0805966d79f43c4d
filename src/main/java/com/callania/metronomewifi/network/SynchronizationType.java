package com.callania.metronomewifi.network;

/**
 * Number of ASK-tables for time synchronization.
 * 
 */
public enum SynchronizationType
{
	/**
	 * Fast type.
	 */
	FAST,
	/**
	 * Normal type.
	 */
	NORMAL,
	/**
	 * Utmost type.
	 */
	UTMOST
}
