/*
 * Drives the intro, list and tap flows through real activities under Robolectric, seeding the
 * media provider with rows for each volume. Scan results arrive through callbacks and toasts, so
 * the tests wait with IdleUntil, which sleeps and runs posted main-looper work until a condition
 * holds. The application's item list, filled by a scan, is what VideoListActivity shows, so each
 * list test scans before building the activity.
 */
package com.dalmelio.app.videoshair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmelio.util.videoscan.VideoListAdapterRow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.GregorianCalendar;

import mediaprovider.MediaProvider;

/** The intro, the scan, the video list and a tap on a row. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private ApplicationManager m_App;

	@Before
	public void setUp() {
		m_App = (ApplicationManager) RuntimeEnvironment.getApplication();
		// A MediaProvider is registered under the media authority before each test, so AddVideo
		// has a store to insert into.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	/**
	 * The title is the text after the last slash, and DATE_MODIFIED is stored in whole seconds, so
	 * 1500 ms becomes 1.
	 */
	static void AddVideo(Uri volume, String path, long modifiedMillis) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Video.Media.DATA, path);
		values.put(MediaStore.Video.Media.TITLE, path.substring(path.lastIndexOf('/') + 1));
		values.put(MediaStore.Video.Media.DATE_MODIFIED, modifiedMillis / 1000);
		RuntimeEnvironment.getApplication().getContentResolver().insert(volume, values);
	}

	/** Runs the main looper until the condition holds, for at most five seconds. */
	static void IdleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// 250 rounds of a 20 ms sleep give the five-second limit; idling after each sleep runs
		// whatever other threads have posted to the main looper.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more after the loop, so a timeout fails with the message instead of passing
		// silently.
		assertTrue("timed out", condition.getAsBoolean());
	}

	/**
	 * With one video per volume, the intro must show an animated progress bar, toast the count
	 * followed by the completion text, fill the item list with both rows, start VideoListActivity
	 * and finish itself.
	 */
	@Test
	public void introScansBothVolumesAndOpensTheList() throws Exception {
		AddVideo(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/Movies/a.mp4", 0);
		AddVideo(MediaStore.Video.Media.INTERNAL_CONTENT_URI, "/system/media/b.mp4", 0);
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
		assertNotNull(intro.findViewById(R.id.progressBar).getAnimation());

		IdleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("2" + intro.getString(R.string.text_scan_complete), ShadowToast.getTextOfLatestToast());
		assertEquals(2, m_App.getItemList().size());
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(VideoListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(intro.isFinishing());
	}

	/**
	 * While port 5901 is taken, the intro shows a dialog instead of scanning; the sentinel row
	 * proves the item list was left untouched.
	 */
	@Test
	public void introStopsWhileTheMirroringPortIsTaken() throws Exception {
		VideoListAdapterRow sentinel = new VideoListAdapterRow(null, "kept", "/", "");
		m_App.getItemList().add(sentinel);
		try (ServerSocket held = new ServerSocket(5901)) {
			IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals(intro.getString(R.string.popup_mirroring_is_playing), shadowOf(dialog).getMessage());
			assertEquals(intro.getString(R.string.popup_ok), shadowOf(dialog).getTitle());

			// The positive button both closes the dialog and finishes the intro once the looper
			// has run.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(!dialog.isShowing() && intro.isFinishing());
			// scanVideoFile would have emptied the list
			assertEquals(1, m_App.getItemList().size());
			assertSame(sentinel, m_App.getItemList().get(0));
		}
	}

	/**
	 * A one-element array carries the count out of the lambda; -1 marks that the callback has not
	 * run yet.
	 */
	private void Scan() throws InterruptedException {
		final int[] count = { -1 };
		m_App.scanVideoFile(n -> count[0] = n);
		IdleUntil(() -> count[0] >= 0);
	}

	/**
	 * GregorianCalendar months count from 0, so a month counted from 1 is lowered by one; the
	 * result is in the default time zone, the one the row dates are expected in.
	 */
	private static long Local(int year, int month, int day, int hour, int minute) {
		return new GregorianCalendar(year, month - 1, day, hour, minute).getTimeInMillis();
	}

	/**
	 * Reads a row's text by child position, which equals the adapter position while the list is
	 * scrolled to the top.
	 */
	private static String RowText(ListView list, int position, int id) {
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	/**
	 * Each row shows the file name, its folder with a trailing slash, and the date as
	 * year.month.day. followed by a marker word and hour:minute, with the hour unpadded and the
	 * minutes padded to two digits.
	 */
	@Test
	public void listShowsTitlePathAndDateOfEachVideo() throws Exception {
		AddVideo(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/night.mp4", Local(2024, 3, 5, 22, 5));
		AddVideo(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/DCIM/noon.mp4", Local(2024, 11, 20, 12, 0));
		AddVideo(MediaStore.Video.Media.INTERNAL_CONTENT_URI, "/data/morning.avi", Local(2023, 1, 9, 9, 30));
		Scan();
		ActivityController<VideoListActivity> controller = Robolectric.buildActivity(VideoListActivity.class).setup();
		ListView list = controller.get().findViewById(R.id.video_listview);

		assertEquals(3, list.getChildCount());
		assertEquals("night.mp4", RowText(list, 0, R.id.file_title));
		assertEquals("/sdcard/DCIM/", RowText(list, 0, R.id.file_path));
		assertEquals("2024.3.5. 오후 22:05", RowText(list, 0, R.id.file_date));
		assertEquals("2024.11.20. 오후 12:00", RowText(list, 1, R.id.file_date));
		assertEquals("morning.avi", RowText(list, 2, R.id.file_title));
		assertEquals("/data/", RowText(list, 2, R.id.file_path));
		assertEquals("2023.1.9. 오전 9:30", RowText(list, 2, R.id.file_date));
		assertNull(list.getChildAt(0).findViewById(R.id.thumb_nail).getBackground());

		// A configuration change recreates the activity and its ListView, yet the new list must
		// reuse the same adapter object.
		Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		ListView rotated = controller.get().findViewById(R.id.video_listview);
		assertTrue(rotated != list);
		assertSame(list.getAdapter(), rotated.getAdapter());
	}

	/**
	 * Row 0 is the mp4 and row 1 the avi, as inserted; only the mp4 starts StreamingActivity, with
	 * its full path as the path extra.
	 */
	@Test
	public void tapStreamsMp4OnlyAndAsksForWifiWhenOff() throws Exception {
		AddVideo(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/Movies/clip.mp4", 0);
		AddVideo(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/Movies/clip.avi", 0);
		Scan();
		WifiManager wifi = (WifiManager) m_App.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(true);
		VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.video_listview);

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(StreamingActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("/sdcard/Movies/clip.mp4", started.getStringExtra("path"));

		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(activity.getString(R.string.toast_noti_no_support), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// With Wi-Fi off, a tap shows a notice dialog, and its positive button opens the system
		// Wi-Fi picker by its action.
		wifi.setWifiEnabled(false);
		list.performItemClick(list.getChildAt(0), 0, 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.popup_notice), shadowOf(dialog).getTitle());
		assertEquals(activity.getString(R.string.popup_wifi_disable), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("android.net.wifi.PICK_WIFI_NETWORK", shadowOf(activity).getNextStartedActivity().getAction());
	}
}
