/*
 * Keeps one process-wide WebServer and the thread running it, forwards client-list calls to that
 * server, and passes its connect events on to the listener given to StartServer. StartServer
 * builds the server and thread only when none exists, and CloseServer drops them so that a later
 * StartServer starts afresh. StopServer and ResumeServer flip a flag that the server thread checks
 * after each read.
 */
package com.peltalia.streaming;

import java.util.ArrayList;

public class WebServerManager implements OnStreamingConnectListener
{
	private static WebServerManager mSingleManager = null;

	private int m_Port = 0;
	private WebServer m_WebServer = null;
	private Thread m_ServerThread = null;
	private boolean m_IsServerStopped = false;
	
	private OnStreamingConnectListener m_Listener = null;
	private WebServerManager(){}
	
	public static void Log(String msg)
	{
		android.util.Log.d("WebServerManager", "[WebServerManager]" + msg);
	}
	
	public static WebServerManager GetManager()
	{
		if( mSingleManager == null )
			mSingleManager = new WebServerManager();
		return mSingleManager;
	}
	
	public void StartServer( int port , OnStreamingConnectListener listener )
	{
		// These are overwritten even while a server runs, so the old port stays in use but events
		// go to the new listener.
		m_Port = port;
		m_Listener = listener;
				
		if( m_WebServer == null )
		{
			m_WebServer = new WebServer( m_Port, this );
			m_ServerThread = new Thread( m_WebServer );
			m_ServerThread.start();
		}
		else
			Log("Web Server is already running on port "+m_Port);
	}
	
	// With no server, before StartServer or after CloseServer, there are no clients.
	public int GetClientCount()
	{
		return (m_WebServer != null) ? m_WebServer.GetClientCount() : 0;
	}
	
	public void RemoveClient( WebChannel client )
	{
		if( m_WebServer != null )
			m_WebServer.RemoveClient(client);
	}
	
	public void RemoveAllClients()
	{
		if( m_WebServer != null )
			m_WebServer.RemoveAllClients();
	}
	
	public boolean HasThisClient( String ipAddress )
	{
		return (m_WebServer != null) && m_WebServer.HasThisClient( ipAddress );
	}
	
	public ArrayList<WebChannel> GetClientChannels()
	{
		// This is the server's own list, not a copy.
		return (m_WebServer != null) ? m_WebServer.GetWebChannels() : new ArrayList<WebChannel>(0);
	}
	
	public void StopServer()
	{
		// While this is set, the server thread drops received data and posts no CONNECTED event.
		m_IsServerStopped = true;	
	}
	
	public void ResumeServer()
	{
		m_IsServerStopped = false;
	}
	
	public boolean IsServerStopped()
	{
		return m_IsServerStopped;
	}
	
	public void CloseServer()
	{
		if( m_WebServer != null )
		{
			// The server thread is not joined, so it may still be running when this returns; the
			// port is already free.
			m_WebServer.Finish();
			m_WebServer = null;
			m_ServerThread = null;
		}
		else
			Log("Web Server is already destroyed!");
	}

	@Override
	public void onConnected(int nStatus) {
		// This runs on the Looper of the thread that called StartServer, because the server's
		// Handler was created there.
		m_Listener.onConnected(nStatus);
	}

}
