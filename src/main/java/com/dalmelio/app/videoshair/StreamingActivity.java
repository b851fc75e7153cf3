/*
 * Serves a chosen video from a local web server and announces it on the network until a client
 * connects. onCreate starts the shared WebServerManager on port 10001 with this activity as its
 * connect listener. It then has ApplicationManager broadcast a payload naming the stream URL on
 * port 11049 with an interval of 3000. A CONNECTED result shows the playing status and stops the
 * broadcast. onDestroy stops the broadcast and closes the server.
 */
package com.dalmelio.app.videoshair;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.peltalia.Broadcast.NetUtility;
import com.peltalia.streaming.OnStreamingConnectListener;
import com.peltalia.streaming.WebServerManager;

import java.text.DecimalFormat;
import java.util.Calendar;

public class StreamingActivity extends Activity implements OnStreamingConnectListener {

	//================================================================================
	// Shortcut to Application
	//================================================================================
	private ApplicationManager m_appManager = null;

	//================================================================================
	// Constants
	//================================================================================
	private final int STREAM_PORT = 10001;
	private final int BROADCAST_PORT = 11049;
	private final int BROADCAST_INTERVAL = 3000;


	//================================================================================
	// Variable
	//================================================================================
	private WebServerManager m_WebServerManager = null;
	private String m_Header = "http://";
	private TextView m_TextView = null;


	//================================================================================
	// Overrided
	//================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.streaming_main);
		
		m_appManager = (ApplicationManager)getApplication();
		// Find TextView
		m_TextView = (TextView) findViewById(R.id.status_textview);

		if (m_WebServerManager == null) {
			m_WebServerManager = WebServerManager.GetManager();
			m_WebServerManager.StartServer(STREAM_PORT, this);
		}

		Intent intent = getIntent();
		if(intent != null){
			String dataPath = intent.getStringExtra("path");

			m_Header += NetUtility.GetLocalIpAddress() + ":" + STREAM_PORT;
			String data = getCurrentTime() + ":VideoShair:" + m_Header + dataPath;
			m_appManager.startBroadcast(BROADCAST_PORT, BROADCAST_INTERVAL, data);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (m_WebServerManager != null) {
			// This stops the broadcast when no client ever connected. If onConnected already
			// stopped it, stopBroadcast finds no broadcaster and does nothing.
			m_appManager.stopBroadcast();
			m_WebServerManager.CloseServer();
		}
	}

	//================================================================================
	// Call Back
	//================================================================================
	@Override
	public void onConnected(int result) {
		// Only CONNECTED counts. Any other result leaves the broadcast running until
		// onDestroy.
		if (result == CONNECTED) {
			// When connect success.
			if (m_TextView != null) {
				// The broadcast stops only when the status view was found, because this call sits
				// inside the null check.
				m_TextView.setText(R.string.text_streaming_play);
				m_appManager.stopBroadcast();
			}
		}
	}

	/**
	 * Builds MMddHHmmss, ten digits with every field zero-padded to two, so March 15 14:25:30
	 * gives "0315142530".
	 */
	private String getCurrentTime()
	{
		StringBuffer strTime = new StringBuffer();

		DecimalFormat formatter = new DecimalFormat("00");

		Calendar calendar = Calendar.getInstance();
		// Calendar.MONTH counts from zero, so 1 is added: March is 2 and is written as "03".
		strTime.append(formatter.format(calendar.get(Calendar.MONTH) + 1));
		strTime.append(formatter.format(calendar.get(Calendar.DAY_OF_MONTH)));
		strTime.append(formatter.format(calendar.get(Calendar.HOUR_OF_DAY)));
		strTime.append(formatter.format(calendar.get(Calendar.MINUTE)));
		strTime.append(formatter.format(calendar.get(Calendar.SECOND)));

		return strTime.toString().trim();
	}

}
