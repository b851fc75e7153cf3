/*
 * Holds state shared by the app's activities: one UDP broadcaster, a Handler and the list of video
 * items. scanVideoFile empties that list and hands it to a VideoScan run on a new thread, with
 * this object as its context and listener. When onScanComplete is called here, it is passed on to
 * the one stored caller. startBroadcast and stopBroadcast can be repeated, because a stopped
 * broadcaster is dropped and a new one is built on the next start.
 */
package com.dalmelio.app.videoshair;

import android.app.Application;
import android.os.Handler;

import com.dalmelio.util.videoscan.OnScanCompleteListener;
import com.dalmelio.util.videoscan.VideoListAdapterRow;
import com.dalmelio.util.videoscan.VideoScan;
import com.peltalia.Broadcast.UDPBroadcaster;

import java.net.ServerSocket;
import java.util.ArrayList;

public class ApplicationManager extends Application implements OnScanCompleteListener {

	//================================================================================
	// Variable
	//================================================================================
	private Handler m_Handler = new Handler();
	// Wi-Fi Broadcast Network
	private UDPBroadcaster m_Broadcaster = null;
	// Scan Complete Listener
	private OnScanCompleteListener m_CompleteListener = null;
	// Application Item List
	private ArrayList<VideoListAdapterRow> m_ItemList = new ArrayList<VideoListAdapterRow>();


	//================================================================================
	// Overrided
	//================================================================================
	@Override
	public void onCreate() {
		super.onCreate();
        m_Broadcaster = new UDPBroadcaster();
	}

	@Override
	public void onTerminate() {
		if (m_Broadcaster != null) {
			m_Broadcaster.Destroy();
		}
		super.onTerminate();
	}

	//================================================================================
	// Operations
	//================================================================================
	public void startBroadcast(int port, int interval, String data) {
		// If stopBroadcast dropped the broadcaster, a new one is built here, so a start after a
		// stop still works.
		if (m_Broadcaster == null) {
			m_Broadcaster = new UDPBroadcaster();
		}
		m_Broadcaster.StartBroadcast(port, interval, data);
	}

	public void stopBroadcast() {
		if (m_Broadcaster != null) {
			m_Broadcaster.Destroy();
			// Clearing the field makes a second stopBroadcast do nothing and makes the next
			// startBroadcast build a fresh broadcaster.
			m_Broadcaster = null;
		}
	}

	public Handler getHandler() {
		return m_Handler;
	}

	public ArrayList<VideoListAdapterRow> getItemList() {
		return m_ItemList;
	}

	public void scanVideoFile(OnScanCompleteListener listener) {
		// The same list object is emptied, not replaced, because getItemList callers such as
		// VideoListActivity's adapter hold this reference.
		m_ItemList.clear();
		m_CompleteListener = listener;
		VideoScan videoScan = new VideoScan(this, m_ItemList);
		// The scan runs on its own thread, so the list fills after this returns; readers should
		// wait for onScanComplete.
		new Thread(videoScan).start();
	}

	//================================================================================
	// Call Back
	//================================================================================
	@Override
	public void onScanComplete(int itemCount) {
		// Only one listener is kept, so a later scanVideoFile call replaces the earlier caller's
		// listener. It is let go once told, so that the finished caller is not kept.
		OnScanCompleteListener listener = m_CompleteListener;
		m_CompleteListener = null;
		if (listener != null) listener.onScanComplete(itemCount);
	}

	//================================================================================
	// check listen port
	//================================================================================
	public boolean isMirroringPortOn(int nPort) {
		// A bind succeeds only when the port is free, and that gives false. Any exception gives
		// true, whatever its cause. For example, if something already listens on 5901, new
		// ServerSocket(5901) throws and the method reports the port as on.
		try{
			ServerSocket serverSocket = new ServerSocket(nPort);
			serverSocket.close();
			return false;
		}catch(Exception e){
			return true;
		}
	}
}
