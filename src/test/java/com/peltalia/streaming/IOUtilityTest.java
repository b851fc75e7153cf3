/*
 * Checks IOUtility's static helpers, one area per test: media type by extension, file writes,
 * appends and reads in a temporary folder, little-endian byte conversion, date comparison with
 * today, phone number normalising and the SD card state. Each expected value is traced by hand
 * from the inputs.
 */
package com.peltalia.streaming;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Calendar;

/** IOUtility's rules, as its callers use them. */
@RunWith(RobolectricTestRunner.class)
public class IOUtilityTest {

	@Rule
	public TemporaryFolder m_Folder = new TemporaryFolder();

	@Test
	public void mediaTypeFollowsTheExtension() {
		// The codes are 1 for wav, 2 for mp3, 3 for mpg or mpeg, 4 for mp4 and 5 for wmv, with the
		// extension matched regardless of case; a name with no dot, an unknown extension or null
		// gives -1.
		assertEquals(1, IOUtility.GetMediaType("/a/b.wav"));
		assertEquals(2, IOUtility.GetMediaType("/a/b.MP3"));
		assertEquals(3, IOUtility.GetMediaType("/a/b.mpg"));
		assertEquals(3, IOUtility.GetMediaType("/a/b.mpeg"));
		assertEquals(4, IOUtility.GetMediaType("/a/b.mp4"));
		assertEquals(5, IOUtility.GetMediaType("/a/b.wmv"));
		assertEquals(-1, IOUtility.GetMediaType("/a/b.avi"));
		assertEquals(-1, IOUtility.GetMediaType("mp4"));
		assertEquals(-1, IOUtility.GetMediaType(null));
		assertTrue(IOUtility.IsMP3File("x.Mp3"));
		assertFalse(IOUtility.IsMP3File("x.mp4") || IOUtility.IsMP3File("mp3") || IOUtility.IsMP3File(null));
	}

	@Test
	public void filesRoundTrip() throws Exception {
		String path = m_Folder.getRoot() + "/f.txt";
		assertFalse(IOUtility.IsFileExist(path));
		assertEquals(-1, IOUtility.GetFileLength(path));
		assertNull(IOUtility.ReadFile(path));

		// The writes and appends build the file piece by piece, each offset and count taking a
		// slice of its source: abc, de, fg, hi, jk, l, m, 13 bytes in all.
		IOUtility.WriteFile("xxabcxx", 2, 3, path);
		IOUtility.AppendFile("de".getBytes(), path);
		IOUtility.AppendFile(new char[] { 'z', 'f', 'g' }, 1, 2, path);
		IOUtility.AppendFile("-hi-", 1, 2, path);
		IOUtility.AppendFile(new byte[] { 'j', 'k', 'l' }, 0, 2, path);
		IOUtility.AppendFile(new char[] { 'l' }, path);
		IOUtility.AppendFile("m", path);
		assertTrue(IOUtility.IsFileExist(path));
		assertEquals(13, IOUtility.GetFileLength(path));
		assertEquals("abcdefghijklm", new String(IOUtility.ReadFile(path)));
		assertEquals("cde", new String(IOUtility.ReadFile(path, 2, 3)));

		byte[] buffer = new byte[5];
		// This overload reads from the file's start into the buffer at the given index and returns
		// the count read.
		assertEquals(3, IOUtility.ReadFile(path, buffer, 1, 3));
		assertArrayEquals(new byte[] { 0, 'a', 'b', 'c', 0 }, buffer);
		// From file offset 11 only 2 of the 4 asked bytes remain, lm, so 2 is returned and only
		// buffer[0..1] change.
		assertEquals(2, IOUtility.ReadFile(path, 11, 4, buffer, 0));
		assertArrayEquals(new byte[] { 'l', 'm', 'b', 'c', 0 }, buffer);

		// WriteFile replaces the whole file: bytes 1 and 2 of 123 leave 23.
		IOUtility.WriteFile(new byte[] { '1', '2', '3' }, 1, 2, path);
		assertEquals("23", new String(IOUtility.ReadFile(path)));
		IOUtility.WriteFile(new char[] { '4', '5', '6' }, 0, 1, path);
		assertEquals("4", new String(IOUtility.ReadFile(path)));
		IOUtility.WriteFile(new char[] { '7' }, path);
		IOUtility.WriteFile("89".getBytes(), path);
		IOUtility.WriteFile("0", path);
		assertEquals("0", new String(IOUtility.ReadFile(path)));

		assertTrue(IOUtility.DeleteFile(path));
		// Delete succeeds once; a second delete, and null, give false, and buffer reads of a
		// missing file give -1.
		assertFalse(IOUtility.IsFileExist(path) || IOUtility.DeleteFile(path) || IOUtility.DeleteFile(null));
		assertEquals(-1, IOUtility.ReadFile(path, buffer, 0, 1));
		assertEquals(-1, IOUtility.ReadFile(path, 0, 1, buffer, 0));
	}

	@Test
	public void bytesConvertBothWays() {
		byte[] buffer = new byte[6];
		// Integers are written low byte first at the offset, so 0x12345678 at 1 fills 78 56 34 12;
		// the big-endian reader sees 0x78563412 in those bytes.
		IOUtility.IntegerToBytes(0x12345678, buffer, 1);
		assertArrayEquals(new byte[] { 0, 0x78, 0x56, 0x34, 0x12, 0 }, buffer);
		assertEquals(0x12345678, IOUtility.BytesToInteger(buffer, 1));
		assertEquals(0x78563412, IOUtility.BytesToIntegerBigEndian(buffer, 1));
		IOUtility.IntegerToBytes(-2, buffer, 0);
		assertEquals(-2, IOUtility.BytesToInteger(buffer, 0));

		// -300 is 0xFED4 in 16 bits, stored low byte first, so 0xD4 lands at index 4.
		IOUtility.ShortToBytes((short) -300, buffer, 4);
		assertEquals((short) -300, IOUtility.BytesToShort(buffer, 4));
		assertEquals((byte) 0xd4, buffer[4]);

		byte[] front = { 1, 2, 3, 4, 5 };
		// DeleteFront shifts the rest left and zero-fills the tail; a count past the length clears
		// everything.
		IOUtility.DeleteFront(front, 2);
		assertArrayEquals(new byte[] { 3, 4, 5, 0, 0 }, front);
		IOUtility.DeleteFront(front, 9);
		assertArrayEquals(new byte[5], front);
	}

	@Test
	public void checkDateTellsPastTodayAndFuture() {
		Calendar now;
		int today, atNow;
		// Repeated until the minute is the same across the checks, so now and the values passed
		// agree.
		do {
			now = Calendar.getInstance();
			int y = now.get(Calendar.YEAR), m = now.get(Calendar.MONTH) + 1, d = now.get(Calendar.DAY_OF_MONTH);
			today = IOUtility.CheckDate(y, m, d);
			atNow = IOUtility.CheckDate(y, m, d, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
			// CheckDate gives -1 for past, 0 for now and 1 for future. Hour -1 comes before any
			// time today and hour 24 after it, and the month before at 24:00 is still past.
			assertEquals(-1, IOUtility.CheckDate(y, m, d, -1, 0));
			assertEquals(1, IOUtility.CheckDate(y, m, d, 24, 0));
			assertEquals(-1, IOUtility.CheckDate(y, m - 1, d, 24, 0));
			assertEquals(1, IOUtility.CheckDate(y + 1, 1, 1, -1, 0));
		} while (now.get(Calendar.MINUTE) != Calendar.getInstance().get(Calendar.MINUTE));
		assertEquals(0, today);
		assertEquals(0, atNow);
		assertEquals(-1, IOUtility.CheckDate(now.get(Calendar.YEAR) - 1, 12, 31));
		// Month 13 of this year counts as future, and December 31 of last year as past.
		assertEquals(1, IOUtility.CheckDate(now.get(Calendar.YEAR), 13, 1));
	}

	@Test
	public void phoneNumberAndCard() {
		Context context = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// A +82 prefix becomes a leading 0, another country code gives ERROR, and a local number
		// is cut to its first 11 digits.
		shadowOf(tm).setLine1Number("+821012345678");
		assertEquals("01012345678", IOUtility.GetPhoneNumber(context));
		shadowOf(tm).setLine1Number("+15551234567");
		assertEquals("ERROR", IOUtility.GetPhoneNumber(context));
		shadowOf(tm).setLine1Number("0212345678901");
		assertEquals("02123456789", IOUtility.GetPhoneNumber(context));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(IOUtility.IsSDCardReady());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(IOUtility.IsSDCardReady());
	}
}
