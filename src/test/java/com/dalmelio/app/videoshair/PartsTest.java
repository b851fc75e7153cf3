/*
 * Exercises the network, web server, video scan and list adapter parts directly under Robolectric,
 * with no screen in between. The tests expect the run environment to own exactly one non-loopback
 * address, which both NetUtility and the server's client list see. The server tests bind client
 * sockets to that address or to loopback, so the server on port 10001 sees two distinct callers.
 * The scan tests swap the media content provider to control what each volume returns.
 */
package com.dalmelio.app.videoshair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.dalmelio.util.WifiAPManager;
import com.dalmelio.util.videoscan.OnScanCompleteListener;
import com.dalmelio.util.videoscan.VideoListAdapter;
import com.dalmelio.util.videoscan.VideoListAdapterRow;
import com.dalmelio.util.videoscan.VideoScan;
import com.peltalia.Broadcast.NetUtility;
import com.peltalia.streaming.WebChannel;
import com.peltalia.streaming.WebServer;
import com.peltalia.streaming.WebServerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;

import mediaprovider.MediaProvider;

/** The parts' public calls, run as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

	private final ApplicationManager m_App = (ApplicationManager) RuntimeEnvironment.getApplication();
	private final WifiManager m_Wifi = (WifiManager) m_App.getSystemService(Context.WIFI_SERVICE);

	/**
	 * NetUtility must report exactly one address, the environment's own, in both string and
	 * integer forms; loopback and null do not count as this device's address.
	 */
	@Test
	public void addressesAreTheNamespacesOwn() {
		assertEquals("192.168.77.1", NetUtility.GetLocalIpAddress());
		assertArrayEquals(new String[] { "192.168.77.1" }, NetUtility.GetIPAddressStrings());
		assertArrayEquals(new int[][] { { 192, 168, 77, 1 } }, NetUtility.GetIPAddressIntegers());
		assertArrayEquals(new int[] { 192, 168, 77, 1 }, NetUtility.GetLocalIPIntegers());
		assertTrue(NetUtility.IsMyIP("192.168.77.1"));
		assertFalse(NetUtility.IsMyIP("192.168.77.2") || NetUtility.IsMyIP("127.0.0.1") || NetUtility.IsMyIP(null));
	}

	/**
	 * Turning Wi-Fi on and off through NetUtility must show in both the WifiManager and
	 * WifiAPManager; the mobile access point stays off throughout.
	 */
	@Test
	public void wifiStateFollowsTheManager() throws Exception {
		NetUtility.SetWiFi(m_App, true);
		assertTrue(NetUtility.IsWifiOn(m_App) && m_Wifi.isWifiEnabled());
		assertTrue(new WifiAPManager(m_App).getWifiState());
		NetUtility.SetWiFi(m_App, false);
		assertFalse(NetUtility.IsWifiOn(m_App) || m_Wifi.isWifiEnabled());
		assertFalse(new WifiAPManager(m_App).getWifiState());
		assertFalse(NetUtility.IsMobileAPOn(m_App));

		// Connected status depends on the connection info carrying an address: it stays false
		// until the shadow WifiInfo is given one and set on the manager.
		assertFalse(NetUtility.IsWifiConnected(m_App));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("192.168.77.1"));
		shadowOf(m_Wifi).setConnectionInfo(info);
		assertTrue(NetUtility.IsWifiConnected(m_App));

		// This platform has no setWifiApEnabled
		assertEquals(-1, new WifiAPManager(m_App).setMobileApEnabled(true));
	}

	/**
	 * Binding the client end to a chosen local address on an ephemeral port decides which IP the
	 * server records for this client; the two-second read timeout turns a read that would hang
	 * into a failure.
	 */
	private static Socket Connect(String from) throws Exception {
		Socket socket = new Socket();
		socket.setSoTimeout(2000);
		socket.bind(new InetSocketAddress(from, 0));
		socket.connect(new InetSocketAddress("127.0.0.1", 10001));
		return socket;
	}

	@Test
	public void serverKeepsOneClientPerAddress() throws Exception {
		WebServerManager manager = WebServerManager.GetManager();
		manager.StartServer(10001, result -> { });
		try (Socket local = Connect("127.0.0.1"); Socket veth = Connect("192.168.77.1")) {
			// The server accepts on its own thread, so the count is polled rather than read at
			// once.
			ScreensTest.IdleUntil(() -> manager.GetClientCount() == 2);
			assertTrue(manager.HasThisClient("127.0.0.1") && manager.HasThisClient("192.168.77.1"));
			assertFalse(manager.HasThisClient("192.168.77.2"));
			// The loopback connection was made first and is expected at index 0.
			WebChannel first = manager.GetClientChannels().get(0);
			assertEquals("127.0.0.1", first.GetIP());

			manager.RemoveClient(first);
			assertEquals(1, manager.GetClientCount());
			assertFalse(manager.HasThisClient("127.0.0.1"));
			// Removing a client closes its socket, so the peer reads end of stream as -1.
			assertEquals(-1, local.getInputStream().read());

			// A second connection from a known address drops every client first
			WebChannel dropped = manager.GetClientChannels().get(0);
			try (Socket again = Connect("192.168.77.1")) {
				assertEquals(-1, veth.getInputStream().read());
				// The dropped channel leaves the list on the server's own thread, so the wait
				// checks that it is gone and that exactly one channel, the new one, remains.
				ScreensTest.IdleUntil(() -> !manager.GetClientChannels().contains(dropped) && manager.GetClientCount() == 1);
				// RemoveAllClients closes each remaining socket too, so the newest connection also
				// reads -1.
				manager.RemoveAllClients();
				assertEquals(0, manager.GetClientCount());
				assertEquals(-1, again.getInputStream().read());
			}

			// A client that resets its connection is closed and dropped
			Socket reset = Connect("127.0.0.1");
			ScreensTest.IdleUntil(() -> manager.GetClientCount() == 1);
			// Linger on with a zero timeout makes close reset the connection instead of ending it
			// normally.
			reset.setSoLinger(true, 0);
			reset.close();
			ScreensTest.IdleUntil(() -> manager.GetClientCount() == 0);
		} finally {
			// Closing in finally frees port 10001 for the later checks even when an assertion
			// fails.
			manager.CloseServer();
		}
		// No server: no clients
		assertEquals(0, manager.GetClientCount());
		assertTrue(manager.GetClientChannels().isEmpty());
		WebServer server = new WebServer(10001, result -> { });
		new Thread(server).start();
		server.Finish();
		assertEquals(0, server.GetClientCount());
		// isMirroringPortOn tells whether the port is taken: false once the server has let go of
		// it, true while a plain ServerSocket holds it.
		ScreensTest.IdleUntil(() -> !m_App.isMirroringPortOn(10001));
		try (ServerSocket held = new ServerSocket(10001)) {
			assertTrue(m_App.isMirroringPortOn(10001));
		}
	}

	/** A scan listener must also be a Context. */
	private static class Listener extends ContextWrapper implements OnScanCompleteListener {
		/**
		 * Stays -1 until onScanComplete runs, so a count of 0 can be told apart from no call.
		 */
		int m_Count = -1;

		Listener(Context base) {
			super(base);
		}

		public void onScanComplete(int count) {
			m_Count = count;
		}
	}

	/** A media provider that gives no cursor, as an unavailable one does. */
	public static class NoCursor extends MediaProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}
	}

	/**
	 * Rows are grouped by folder, with keys from 0; within a folder they keep the order added, so
	 * the second external video is row 1. The listener gets the folder count, so three videos in
	 * two folders give 2.
	 */
	@Test
	public void scanGroupsRowsByFolder() {
		HashMap<Integer, ArrayList<VideoListAdapterRow>> groups = new HashMap<Integer, ArrayList<VideoListAdapterRow>>();
		Listener listener = new Listener(m_App);
		// Without a cursor from either volume the scan still completes, empty
		Robolectric.setupContentProvider(NoCursor.class, "media");
		// run() executes on the test thread, and the main looper is idled afterwards so any
		// completion posted to it arrives before the count is read.
		new VideoScan(listener, groups).run();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, listener.m_Count);

		Robolectric.setupContentProvider(MediaProvider.class, "media");
		ScreensTest.AddVideo(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/A/1.mp4", 0);
		ScreensTest.AddVideo(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "/sdcard/A/2.mp4", 0);
		ScreensTest.AddVideo(MediaStore.Video.Media.INTERNAL_CONTENT_URI, "/data/B/3.mp4", 0);
		new VideoScan(listener, groups).run();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, listener.m_Count);
		assertEquals(2, groups.get(0).size());
		// m_Path keeps the folder with its trailing slash, and m_Title holds the file name alone.
		assertEquals("/sdcard/A/", groups.get(0).get(1).m_Path);
		assertEquals("2.mp4", groups.get(0).get(1).m_Title);
		assertEquals("/data/B/", groups.get(1).get(0).m_Path);
	}

	/**
	 * Resize switches the view to a matrix scale type. The matrix is read only after layout at 40
	 * by 40, where the 4 by 4 bitmap keeps scale 1 and is shifted 10 across.
	 */
	@Test
	public void resizeShiftsTheImage() {
		ImageView image = new ImageView(m_App);
		image.setImageBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		new VideoListAdapter(m_App, R.layout.video_list_row, new ArrayList<VideoListAdapterRow>()).Resize(image);
		image.layout(0, 0, 40, 40);
		assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
		float[] values = new float[9];
		image.getImageMatrix().getValues(values);
		assertEquals(10f, values[Matrix.MTRANS_X], 0f);
		assertEquals(1f, values[Matrix.MSCALE_X], 0f);
	}
}
