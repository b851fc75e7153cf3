package com.peltalia.Broadcast;

import java.net.InetAddress;

/**
 * Called for each received packet; only the first size_in bytes of data_in hold the packet.
 */
public interface IUDPNotifier
{
	// Callback interface the class that uses UDPClient as notifier should implement
	public void OnReceive(byte[] data_in, int size_in, InetAddress from_addr, int from_port);
}
