/*
 * Callback reporting a streaming connection result, CONNECTED (0) or DISCONNECTED (-1).
 */
package com.peltalia.streaming;

public interface OnStreamingConnectListener
{
	public static final int CONNECTED		= 0;
	public static final int DISCONNECTED	= -1;
	
	void onConnected(int result);
}
