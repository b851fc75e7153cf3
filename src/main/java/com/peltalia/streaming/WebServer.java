package com.peltalia.streaming;

import android.os.Handler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Single-threaded NIO server. One selector accepts on the listening socket and reads from every
 * accepted client, and each client's WebChannel is attached to its selection key.
 */
public class WebServer implements Runnable {
	public final static int NETWORK_BUFFER_SIZE = 4 * 1024;
	
	// Set while a list operation runs. The list is read and changed only under this server's
	// monitor, so no operation finds the flag set and none is skipped.
	private Boolean mClientListLock = false;
	private ArrayList<WebChannel> mWebChannelList = null;
	private ServerSocketChannel mServerSocket = null;
	private Selector mSelector = null;
	private volatile boolean mWillFinish = false;
	private int mPort = 0;
	
	private Handler m_Handler = new Handler();
	private OnStreamingConnectListener m_Listener = null;
	
	private static void Log(String msg)
	{
		android.util.Log.d("WebServer", "[WebServer]" + msg);
	}
	
	public WebServer(int port, OnStreamingConnectListener listener)
	{
		mWebChannelList = null;
		mServerSocket = null;
		mSelector = null;
		mPort = 0;
		
		mPort = port;
		m_Listener = listener;
		try
		{
			mWebChannelList = new ArrayList<WebChannel>(0);
			mServerSocket = ServerSocketChannel.open();
			if(mServerSocket == null)
			{
				Log("Cannot generate ServerSocketChannel object from calling open()");
			}
			else
			{
				mServerSocket.configureBlocking(false);
				// Binds the port on all local addresses. If anything here throws, mSelector stays
				// null, and run() then returns at once.
				mServerSocket.socket().bind(new InetSocketAddress(port));
				mSelector = Selector.open();
				mServerSocket.register(mSelector, SelectionKey.OP_ACCEPT);
				
				if(mServerSocket.isOpen())
					Log("Server is running normally on port: " + mPort);
			}
		}
		catch( Exception exp )
		{
			Log("Exception from constructor: " + exp.getMessage());
			try { if( mServerSocket != null ) mServerSocket.close(); } catch( Exception exp2 ) {}
		}
	}
	
	public int GetClientCount()
	{
		// After Finish the list is gone and no client is left.
		ArrayList<WebChannel> list = mWebChannelList;
		return (list != null) ? list.size() : 0;
	}
	
	public ArrayList<WebChannel> GetWebChannels()
	{
		return mWebChannelList;	
	}
	
	public void RemoveClient(WebChannel client)
	{
		synchronized(this){		
			if( !mClientListLock )
			{
				mClientListLock = true;
				try
				{
					Iterator<WebChannel> iter = mWebChannelList.iterator();
					while( iter.hasNext() )
					{
						WebChannel item = iter.next();
						// Clients are matched by IP string, so every channel from that address is
						// closed, not only the object passed in.
						if( item.GetIP().compareTo( client.GetIP() ) == 0 )
						{
							item.CloseChannel();
							iter.remove();
						}
					}
				}
				catch( Exception exp )
				{
					Log("Exception from RemoveClient: " + exp.getMessage());
				}
			}
			mClientListLock = false;
		}
	}
	
	public boolean HasThisClient(String ipAddress)
	{
		synchronized(this){
			if( !mClientListLock )
			{
				mClientListLock = true;
				try
				{
					Iterator<WebChannel> iter = mWebChannelList.iterator();
					while(iter.hasNext())
					{
						WebChannel item = iter.next();
						if( item.GetIP().compareTo( ipAddress ) == 0 )
						{
							// The guard flag is cleared before this early return, or later list
							// operations would be skipped.
							mClientListLock = false;
							return true;
						}
					}
				}
				catch( Exception exp )
				{
					Log("Exception from RemoveClient: " + exp.getMessage());
				}
			}
			mClientListLock = false;
		}
		return false;
	}
	
	@Override
	public void run() {
		Selector selector = null;
		ServerSocketChannel serverSocketChannel = null;
		// The constructor failed before the selector was opened, so there is nothing to serve.
		if( mSelector == null )
			return;
		
		selector = mSelector;
		serverSocketChannel = mServerSocket;
		
		while( true )
		{
			Thread.yield();
			
			try
			{
				// Finish closes the selector, which ends a select under way; the loop then sleeps
				// 100 ms and sees mWillFinish.
				if( selector.isOpen() && selector.select(500) > 0 )
				{
					Set<SelectionKey> selectedKeys = selector.selectedKeys();
					Iterator<SelectionKey> ite = selectedKeys.iterator();
					
					while( ite.hasNext() )
					{
						SelectionKey key = ite.next();
						// The selector never clears its selected-key set itself, so a key left in
						// it would be reported again on the next pass.
						ite.remove();
						
						SocketChannel socketChannel = null;
						InetAddress clientAddress = null;
						WebChannel clientChannel = null;
						
						SelectableChannel selectableChannel = key.channel();
						
						if( selectableChannel == null || key.isValid() == false )
						{
							Log("channel is null or selection key is invalid!");
							continue;
						}
						
						// The only server channel registered is the listening socket, for
						// OP_ACCEPT. Acceptable keys fall through to the accept code below, while
						// every client key ends in continue.
						if( selectableChannel instanceof ServerSocketChannel )
						{
							if( !key.isAcceptable() )
								continue;
						}
						else
						{
							socketChannel = (SocketChannel)selectableChannel;
							clientAddress = socketChannel.socket().getInetAddress();
							clientChannel = (WebChannel)key.attachment();
							
							if( key.isConnectable() )
							{
								if( socketChannel.isConnectionPending() )
								{
									Log( "Closing pending connection with IP: " +
											clientAddress.getHostAddress() );
									
									clientChannel.CloseChannel();
									synchronized(this){ if( mWebChannelList != null ) mWebChannelList.remove(clientChannel); }
								}
								else
								{
									Log("Establishing connection with IP: " +
											clientAddress.getHostAddress());
								}
								continue;
							}
							else if( key.isReadable() )
							{
								int readCount;
								try
								{
									readCount = socketChannel.read( clientChannel.GetReaderBuffer() );
								}
								catch( Exception exp )
								{
									Log("Exception on reading buffer: " + exp.getMessage());
									readCount = -1;
								}
								
								// read returns -1 once the peer has closed its side, and a failed
								// read (a reset) counts the same. Zero is treated the same way, so
								// the channel is closed and dropped from the list.
								if( readCount <= 0 )
								{
									Log( "Socket connection error with IP: " +
											clientAddress.getHostAddress() );
									
									clientChannel.CloseChannel();
									synchronized(this){ if( mWebChannelList != null ) mWebChannelList.remove(clientChannel); }
									continue;
								}
								
								// Rewind the buffer before handing the received data to the channel.
								clientChannel.GetReaderBuffer().position(0);
								
								// While StopServer is in effect, incoming bytes are still read but
								// are discarded, and no connect notice is posted.
								if( !WebServerManager.GetManager().IsServerStopped() )
								{
									// The Handler was created on the constructing thread, so the
									// listener runs on that thread's Looper. It is posted after
									// every successful read, always with CONNECTED.
									m_Handler.post( new Runnable()
									{
										@Override
										public void run() {
											m_Listener.onConnected(OnStreamingConnectListener.CONNECTED);
										}
										
									} );
									// OnReceive gets the whole backing array. Only its first
									// readCount bytes belong to this read.
									clientChannel.OnReceive( clientChannel.GetReaderBuffer().array(),
												readCount ); 
								}
							}
							else if( key.isWritable() )
							{
								Log("Irrespected key flag with selection key.");
							}
							else
							{
								Log("Invalid client with selection key.");
							}
							continue;
						}
						
						SocketChannel client = null;
						
						try
						{
							client = serverSocketChannel.accept();
							Socket socket = client.socket();
							if( socket != null )
								Log("Accepted a client: " + socket.getInetAddress().getHostAddress());
						}
						catch(Exception exp)
						{
							Log("Exception on acceptor client: " + exp.getMessage());
						}
						
						if( client == null ) {
							Log("Accepted client is null, continue...");
							continue;	
						}
						
						try
						{
							client.configureBlocking(false);
						}
						catch(Exception exp)
						{
							Log("Exception on configuring blocking as false: " + exp.getMessage());
							continue;
						}
						
						try
						{
							WebChannel channel = new WebChannel( client );
							// A reconnect from a known IP closes and removes all clients, not only
							// the one with that IP.
							if( HasThisClient(channel.GetIP()))
							{
								RemoveAllClients();
							}
							
							synchronized(this)
							{
								// After Finish the list is gone: the client is closed, not kept.
								if( mWebChannelList == null )
								{
									channel.CloseChannel();
									continue;
								}
								mWebChannelList.add(channel);
								SelectionKey selectKey = client.register(selector, SelectionKey.OP_READ);
								// The attachment is how the read branch above finds the WebChannel
								// for a key.
								selectKey.attach(channel);
							}
						}
						catch(Exception exp)
						{
							Log("Exception on registering OP_READ: " + exp.getMessage());
						}
					}
					// The finish flag is only checked once the selector goes idle or is closed.
					continue;
				}
				else
				{
					try
					{
						Thread.sleep(100);
					}
					catch(Exception exp3)
					{
						Log("Exception on calling sleep method: " + exp3.getMessage());
					}
				}
			}
			catch( Exception exp2 )
			{
				Log("Exception on selecting keys: " + exp2.getMessage());
				try
				{
					// A key that a pass left in the selected set is not counted by select again,
					// so a waiting client would never be accepted: the set is emptied, and select
					// reports anew what is still ready.
					selector.selectedKeys().clear();
					Thread.sleep(100);
				}
				catch(Exception exp3)
				{
					Log("Exception on calling sleep method: " + exp3.getMessage());
				}
			}
			
			// This is reached only after an idle or failed select. A pass that handled keys
			// continues before it.
			if( mWillFinish )
				break;
		}
		
		try
		{
			if( serverSocketChannel != null )
			{
				serverSocketChannel.socket().close();
				serverSocketChannel.close();
			}
			// The listening socket is released only once its registration with the selector ends;
			// Finish has closed both already.
			selector.close();
			
			mServerSocket = null;
			
			Log("Server is successfully destroyed on port: " + mPort);
		}
		catch(Exception exp)
		{
			Log("Exception from closing server socket: " + exp.getMessage());
		}
		
		Log("Quit from outer while loop...");
	}
	
	/**
	 * The listening socket and clients are closed on the caller's thread: closing the selector
	 * ends the socket's registration, so the port is free when this returns. The loop notices the
	 * flag on a later pass and ends.
	 */
	public void Finish()
	{
		mWillFinish = true;
		
		try
		{
			if( mServerSocket != null )
				mServerSocket.close();
			if( mSelector != null )
				mSelector.close();
		}
		catch( Exception exp )
		{
			Log("Exception from closing server socket: " + exp.getMessage());
		}
		
		try
		{
			Destroy();
		}
		catch( Exception exp ) {}
		
		return;
	}
	
	public void RemoveAllClients()
	{
		synchronized(this){
			if( !mClientListLock )
			{
				mClientListLock = true;
				try
				{
					if( mWebChannelList != null ) {
						Iterator<WebChannel> iterator = mWebChannelList.iterator();
						while(iterator.hasNext())
						{
							WebChannel channel = iterator.next();
							if( channel instanceof WebChannel )
							{
								channel.CloseChannel();
							}
							iterator.remove();
						}
						mWebChannelList.clear();
					}
				}
				catch( Exception exp )
				{
					Log("Exception from RemoveAllClients: " + exp.getMessage());
				}
				finally
				{
					mClientListLock = false;
				}
			}
		}
	}
	
	private void Destroy()
	{
		// Under the monitor, so that the server thread adds no client between the two steps.
		synchronized(this)
		{
			RemoveAllClients();
			// GetClientCount, RemoveAllClients and the server thread check for a null list.
			mWebChannelList = null;
		}
	}
}
