/*
 * Lists the videos found by the intro scan and streams the one that is tapped. The adapter wraps
 * ApplicationManager's shared item list, so a row position is also an index into that list. A tap
 * first checks Wi-Fi through WifiAPManager. With Wi-Fi off, it offers the system network picker.
 * With Wi-Fi on, it joins the row's path and title and sends the full path to StreamingActivity as
 * the "path" extra, but only when the file's media type is supported.
 */
package com.dalmelio.app.videoshair;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dalmelio.util.WifiAPManager;
import com.dalmelio.util.videoscan.VideoListAdapter;
import com.dalmelio.util.videoscan.VideoListAdapterRow;
import com.peltalia.streaming.IOUtility;

public class VideoListActivity extends Activity implements AdapterView.OnItemClickListener {

	//================================================================================
	// Shortcut to Application
	//================================================================================
	private ApplicationManager m_AppManager = null;	// Application Manager


	//================================================================================
	// Variable
	//================================================================================
	private ListView m_ListView = null;	//!< ListView
	private VideoListAdapter m_ListAdapter = null;
	private WifiAPManager m_WifiAPManager = null;


	//================================================================================
	// Overrided
	//================================================================================
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.video_list);

		// Find Listview
		m_ListView = (ListView)findViewById(R.id.video_listview);

		// Get Application Manager
		m_AppManager = (ApplicationManager)getApplication();

		// Create ScanVideoList
		m_ListAdapter = new VideoListAdapter(this, R.layout.video_list_row, m_AppManager.getItemList());
		m_ListView.setAdapter(m_ListAdapter);
		m_ListView.setOnItemClickListener(this);

		m_WifiAPManager = new WifiAPManager(this);

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		setContentView(R.layout.video_list);

		// Find Listview
		m_ListView = (ListView)findViewById(R.id.video_listview);
		// setContentView builds a new ListView, so the kept adapter and click listener have to be
		// attached again. Without this the list would show empty and ignore taps. Reusing the
		// adapter keeps its rows.
		m_ListView.setAdapter(m_ListAdapter);
		m_ListView.setOnItemClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	//================================================================================
	// Module Call Back
	//================================================================================
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		if(m_WifiAPManager != null){
			// With Wi-Fi off, nothing is streamed. The dialog only leads to choosing a network,
			// and the tap has to be made again afterwards.
			if(!m_WifiAPManager.getWifiState()){
				showDialog();
			}
			else{
				VideoListAdapterRow item = m_AppManager.getItemList().get(pos);
				// Path and title are joined as they are, with no separator added:
				// "/sdcard/Movies/" plus "a.mp4" gives "/sdcard/Movies/a.mp4".
				String path = item.m_Path + item.m_Title;
				int  mediaType = IOUtility.GetMediaType(path);

				switch(mediaType){
					// Only media type 4 from IOUtility.GetMediaType opens StreamingActivity. Every
					// other value gets the not-supported toast.
					case 4:
					{
						Intent intent = new Intent(getApplicationContext(), StreamingActivity.class);
						intent.putExtra("path", path);
						startActivity(intent);
					}
						break;
					default:
						Toast.makeText(this, R.string.toast_noti_no_support, Toast.LENGTH_SHORT).show();
						break;
				}
			}
		}
		else{
			Toast.makeText(this, R.string.toast_noti_bad_network, Toast.LENGTH_SHORT).show();
		}


	}

	private void showDialog(){
		AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
		alertDlg.setTitle(R.string.popup_notice);
		alertDlg.setMessage(R.string.popup_wifi_disable);
		alertDlg.setPositiveButton(R.string.popup_ok ,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Opens the system Wi-Fi picker by its intent action string. The alert closes
					// on this button press, as AlertDialog buttons do.
					startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
				}
			}
		);
		alertDlg.show();
	}
}
