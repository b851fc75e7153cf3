/*
 * Runs StreamingActivity for real and talks to its web server on loopback port 10001 and to its
 * UDP broadcast on port 11049. setUp writes a 10000-byte file whose byte i is i*7 truncated, so
 * any range can be checked by position. Request, Get, Head and Body send a raw HTTP request and
 * split the answer at the blank line. Each test must leave the screen, which tearDown does, and
 * Leave also proves the port is freed at once, so the next Open can bind it.
 */
package com.dalmelio.app.videoshair;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.widget.TextView;

import com.peltalia.streaming.WebServerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

/** The streaming screen's broadcast and web server, reached over 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

	/**
	 * The path is relative to the working directory; requests name it with a leading slash, as
	 * /target/stream-test.mp4.
	 */
	private static final String FILE = "target/stream-test.mp4";
	private byte[] m_Content = new byte[10000];
	private ActivityController<StreamingActivity> m_Screen;

	@Before
	public void setUp() throws Exception {
		for (int i = 0; i < m_Content.length; i++)
			m_Content[i] = (byte) (i * 7);
		Files.write(new File(FILE).toPath(), m_Content);
	}

	@After
	public void tearDown() throws Exception {
		if (m_Screen != null)
			Leave();
	}

	private StreamingActivity Open(String path) {
		m_Screen = Robolectric.buildActivity(StreamingActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), StreamingActivity.class).putExtra("path", path)).setup();
		return m_Screen.get();
	}

	/** Leaves the screen: port 10001 is free at once, so a connection to it is refused. */
	private void Leave() throws Exception {
		m_Screen.pause().stop().destroy();
		m_Screen = null;
		try (Socket refused = new Socket("127.0.0.1", 10001)) {
			fail("port 10001 still accepts");
		} catch (ConnectException expected) {
		}
	}

	/** Sends the request and reads until the server closes; null when no answer comes in a second. */
	private static byte[] Request(String request) throws Exception {
		// Reads until the server closes. An empty array means the server closed without answering,
		// while a timeout after part of an answer is rethrown as a failure.
		try (Socket socket = new Socket("127.0.0.1", 10001)) {
			socket.setSoTimeout(1000);
			socket.getOutputStream().write(request.getBytes("UTF-8"));
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			InputStream in = socket.getInputStream();
			byte[] buf = new byte[4096];
			try {
				for (int n; (n = in.read(buf)) > 0; )
					answer.write(buf, 0, n);
			} catch (SocketTimeoutException e) {
				if (answer.size() == 0)
					return null;
				throw e;
			}
			return answer.toByteArray();
		}
	}

	private static byte[] Get(String target, String range) throws Exception {
		// The Range header is added only when given, and the final CRLF ends the head.
		return Request("GET " + target + " HTTP/1.1\r\nHost: 127.0.0.1\r\n" + (range == null ? "" : "Range: " + range + "\r\n") + "\r\n");
	}

	/**
	 * The String constructor with high byte 0 turns each byte into one char, so the index found is
	 * also the byte offset; adding 4 steps past the blank line.
	 */
	private static int HeadEnd(byte[] answer) {
		return new String(answer, 0).indexOf("\r\n\r\n") + 4;
	}

	private static String Head(byte[] answer) {
		return new String(answer, 0, 0, HeadEnd(answer));
	}

	private static byte[] Body(byte[] answer) {
		return Arrays.copyOfRange(answer, HeadEnd(answer), answer.length);
	}

	/** Whether this process holds the file open, from the links in /proc/self/fd. */
	private static boolean IsOpen(String path) {
		// Each fd link is read and compared with the canonical path; a descriptor closed between
		// listing and reading throws and is skipped. This relies on a Linux /proc.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				if (Files.readSymbolicLink(fd.toPath()).toString().equals(path))
					return true;
			} catch (Exception closed) {
			}
		}
		return false;
	}

	private static String Receive(DatagramSocket socket) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[512], 512);
		socket.receive(packet);
		// Packets are decoded as EUC-KR, up to 512 bytes each.
		return new String(packet.getData(), 0, packet.getLength(), "euc-kr");
	}

	/** Waits out a packet already under way, then expects none for the given time. */
	private static void AssertSilent(DatagramSocket socket, int millis) throws Exception {
		// The 200 ms pause lets a packet already sent arrive, and the 1 ms timeout drains what is
		// queued; only then does the full wait count.
		Thread.sleep(200);
		socket.setSoTimeout(1);
		try {
			while (true)
				socket.receive(new DatagramPacket(new byte[512], 512));
		} catch (SocketTimeoutException drained) {
		}
		socket.setSoTimeout(millis);
		try {
			fail("heard " + Receive(socket));
		} catch (SocketTimeoutException expected) {
		}
	}

	@Test
	public void announcesTheStreamUntilTheFirstRequest() throws Exception {
		try (DatagramSocket listener = new DatagramSocket(11049)) {
			listener.setSoTimeout(5000);
			StreamingActivity screen = Open("/" + FILE);
			Calendar now = Calendar.getInstance();
			// Each announcement starts with a two-digit month and a two-digit day, followed by six
			// digits, the app name and the file's URL on the local address.
			String month = String.format("%02d%02d", now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
			for (int i = 0; i < 2; i++) {
				String heard = Receive(listener);
				assertTrue(heard, heard.matches(month + "\\d{6}:VideoShair:http://192\\.168\\.77\\.1:10001/" + FILE));
			}
			TextView status = screen.findViewById(R.id.status_textview);
			assertEquals(screen.getString(R.string.text_streaming_ready), status.getText().toString());

			// The first request moves the status to playing and stops the announcements, and 3.5 s
			// of silence confirms that they stopped.
			assertTrue(Get("/" + FILE, null) != null);
			ScreensTest.IdleUntil(() -> status.getText().toString().equals(screen.getString(R.string.text_streaming_play)));
			AssertSilent(listener, 3500);

			ApplicationManager app = (ApplicationManager) screen.getApplication();
			// startBroadcast with a custom message sends it as the whole packet, and stopBroadcast
			// ends the sending.
			app.startBroadcast(11049, 100, "again");
			assertEquals("again", Receive(listener));
			app.stopBroadcast();
			AssertSilent(listener, 500);
		}
	}

	@Test
	public void servesWholeFilesAndRanges() throws Exception {
		Open("/" + FILE);
		byte[] whole = Get("/" + FILE, null);
		String head = Head(whole);
		assertTrue(head, head.startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(head, head.contains("Content-Type: video/mp4\r\n") && head.contains("Accept-Ranges: bytes\r\n"));
		assertTrue(head, head.contains("Content-Length: 10000\r\n"));
		assertArrayEquals(m_Content, Body(whole));

		byte[] open = Get("/" + FILE, "bytes=100-");
		head = Head(open);
		assertTrue(head, head.startsWith("HTTP/1.1 206 "));
		// An open range from 100 runs to the last byte, 9999, so Content-Length is 10000 - 100 =
		// 9900.
		assertTrue(head, head.contains("Content-Range: bytes 100-9999/10000\r\n") && head.contains("Content-Length: 9900\r\n"));
		assertArrayEquals(Arrays.copyOfRange(m_Content, 100, 10000), Body(open));

		byte[] closed = Get("/" + FILE, "bytes=4000-8999");
		head = Head(closed);
		assertTrue(head, head.startsWith("HTTP/1.1 206 "));
		// A closed range is inclusive: 8999 - 4000 + 1 = 5000 bytes, which is why the copy ends at
		// 9000.
		assertTrue(head, head.contains("Content-Range: bytes 4000-8999/10000\r\n") && head.contains("Content-Length: 5000\r\n"));
		assertArrayEquals(Arrays.copyOfRange(m_Content, 4000, 9000), Body(closed));

		// Names as the broadcast gives them: a '%' as it is, a space as a player encodes it
		Files.write(new File("target/100%.mp4").toPath(), m_Content);
		Files.write(new File("target/stream test.mp4").toPath(), m_Content);
		// The name with '%' is sent raw and still found, while %20 is decoded to a space.
		assertArrayEquals(m_Content, Body(Get("/target/100%.mp4", null)));
		assertArrayEquals(m_Content, Body(Get("/target/stream%20test.mp4", null)));
	}

	@Test
	public void servesFilesPastTwoGigabytesAndLetsGoOfAnAbortedOne() throws Exception {
		File large = new File("target/stream-large.mp4");
		String path = large.getCanonicalPath();
		try (RandomAccessFile file = new RandomAccessFile(large, "rw")) {
			// 3L << 30 is 3221225472 bytes, past the int limit, reached by setLength without
			// writing; a range from 3221225000 leaves 472 bytes, which are expected to read as
			// zeros.
			file.setLength(3L << 30);
		}
		Open("/" + FILE);
		byte[] tail = Get("/target/stream-large.mp4", "bytes=3221225000-");
		assertTrue(Head(tail), Head(tail).contains("Content-Range: bytes 3221225000-3221225471/3221225472\r\n"));
		assertArrayEquals(new byte[472], Body(tail));

		// A player that drops the connection part way through: the server lets go of the file
		try (Socket socket = new Socket("127.0.0.1", 10001)) {
			socket.setSoTimeout(2000);
			socket.getOutputStream().write("GET /target/stream-large.mp4 HTTP/1.1\r\n\r\n".getBytes("UTF-8"));
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Takes only about the first 20000 bytes, and then the connection is reset with linger
			// 0 while the server is still sending.
			for (int n; answer.size() < 20000 && (n = socket.getInputStream().read(buf)) > 0; )
				answer.write(buf, 0, n);
			assertTrue(Head(answer.toByteArray()).contains("Content-Length: 3221225472\r\n"));
			assertTrue(IsOpen(path));
			socket.setSoLinger(true, 0);
		}
		// At once: a lost stream is closed only when the garbage collector finds it
		for (int i = 0; i < 25 && IsOpen(path); i++)
			Thread.sleep(20);
		// The file gets up to 25 × 20 ms = 500 ms to be let go.
		assertFalse(IsOpen(path));
		large.delete();
	}

	@Test
	public void leavesUnansweredWhatItCannotServe() throws Exception {
		Open("/" + FILE);
		// Closed with no answer
		assertEquals(0, Get("/target/missing.mp4", null).length);
		// A request line without method, target and HTTP version also gets the connection closed
		// with nothing sent.
		assertEquals(0, Request("HELLO THERE\r\n\r\n").length);

		WebServerManager.GetManager().StopServer();
		// After StopServer the connection is still made, since no ConnectException is thrown, but
		// nothing answers within a second, so Request returns null.
		assertNull(Get("/" + FILE, null));
		WebServerManager.GetManager().ResumeServer();
		assertArrayEquals(m_Content, Body(Get("/" + FILE, null)));
	}

	@Test
	public void leavingTheScreenFreesThePortForTheNext() throws Exception {
		Open("/" + FILE);
		// Rotating recreates the screen, whose server binds the port at once
		m_Screen.recreate();
		assertArrayEquals(m_Content, Body(Get("/" + FILE, null)));
		Leave();
		Open("/" + FILE);
		assertArrayEquals(m_Content, Body(Get("/" + FILE, null)));
	}
}
