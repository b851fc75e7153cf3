package com.peltalia.Broadcast;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Datagram socket allowed to broadcast. Only sending is done here; a failure is logged and never
 * thrown to the caller, which may be the broadcaster's Timer thread.
 */
public class UDPClient
{
	private DatagramSocket		mSocket						= null;

	/**
	 * @param notifier : receiver of incoming packets; UDPBroadcaster only sends and passes null
	 */
	public UDPClient(IUDPNotifier notifier)
	{
		try
		{
			mSocket = new DatagramSocket();
			mSocket.setBroadcast(true);
		}
		catch (Exception ex)
		{
			Log("Exception from opening socket: " + ex.getMessage());
		}
	}

	private void Log(String strMsg)
	{
		Log.e("UDPClient", strMsg);
	}

	public void Send(byte[] data, String strAddress, int nPort)
	{
		try
		{
			mSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(strAddress), nPort));
		}
		catch (Exception ex)
		{
			Log("Exception from Send to " + strAddress + ":" + nPort + " : " + ex.getMessage());
		}
	}

	public void Destroy()
	{
		if (mSocket != null)
			mSocket.close();
	}
}
