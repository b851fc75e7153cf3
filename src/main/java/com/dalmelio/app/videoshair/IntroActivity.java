/*
 * Start-up screen that will not go on while local port 5901 is taken. In that case it shows a
 * dialog whose button closes the activity. Otherwise it spins a progress image and asks
 * ApplicationManager to scan for videos, with itself as the listener. When onScanComplete arrives,
 * it shows the count, opens VideoListActivity and finishes, so the intro is not left behind in the
 * back stack.
 */
package com.dalmelio.app.videoshair;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalmelio.util.videoscan.OnScanCompleteListener;

public class IntroActivity extends Activity implements OnScanCompleteListener {

	//================================================================================
	// Variable
	//================================================================================
	private ApplicationManager m_AppManager = null;
	private ImageView m_ProgressBar = null;


	//================================================================================
	// Overrided
	//================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.intro_main);
		m_AppManager = (ApplicationManager)getApplication();

		// When the port is taken, no scan starts, and the only way on is the dialog button, which
		// finishes the activity.
		if(m_AppManager.isMirroringPortOn(5901)){
			new AlertDialog.Builder(this)
					.setTitle(R.string.popup_ok)
					.setMessage(R.string.popup_mirroring_is_playing)
					.setPositiveButton("OK" , new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							dialog.dismiss();
							finish();
						}
					}).show();
		}
		else{
			m_ProgressBar = (ImageView)findViewById(R.id.progressBar);
			Animation an = AnimationUtils.loadAnimation(this, R.anim.spin_reverse);
			m_ProgressBar.startAnimation(an);
			// This activity becomes the single stored completion listener and replaces any earlier
			// one.
			m_AppManager.scanVideoFile(this);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.intro_main);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	//================================================================================
	// Call Back
	//================================================================================
	@Override
	public void onScanComplete(int itemCount) {
		// The count comes straight before the resource text with nothing between them, so 12 items
		// shows "12" followed at once by that text.
		Toast.makeText(this, itemCount + getResources().getString(R.string.text_scan_complete), Toast.LENGTH_SHORT).show();
		m_ProgressBar.setVisibility(View.GONE);
		Intent intent = new Intent(this, VideoListActivity.class);
		startActivity(intent);
		finish();
	}

}
