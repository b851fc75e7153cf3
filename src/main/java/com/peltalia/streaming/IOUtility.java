/*
 * Static helpers for the streaming code. They read and write whole or partial files, classify
 * media by file extension, pack integers into little- or big-endian bytes, check external storage
 * and compare a date with the current clock. The methods share no state, and each file method
 * opens and closes its own stream within the call. Most I/O failures are caught and logged, then
 * reported through a sentinel result such as -1, null, false or an early return, so callers must
 * test what comes back. WebChannel relies on IsFileExist, GetFileLength and GetMediaType to pick
 * and describe the file it serves.
 */
package com.peltalia.streaming;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

public class IOUtility {
	/**
	 * Writes at debug level under the IOUtility tag, with a bracketed prefix on every message.
	 */
	private static void Log(String log)
	{
		Log.d("IOUtility", "[IOUtility]" + log);
	}
	
	/**
	 * Reads the device's line-1 number through TelephonyManager and normalises it. A +82 prefix
	 * becomes a leading 0, any other + prefix yields the literal "ERROR", and the result is cut to
	 * at most 11 characters. It returns null when the platform reports no number.
	 */
	public static String GetPhoneNumber(Context context)
	{
		String phoneNumber = null;
		
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		phoneNumber = tm.getLine1Number();
		if (phoneNumber == null)
		{
		}
		else
		{
			// convert an international Korean number (+82...) to the local form (0...)
			if (phoneNumber.startsWith("+"))
			{
				// Checks the two characters after '+'. Example: "+821012345678" drops its first
				// three characters to "1012345678", then gains a 0 to give "01012345678".
				if (phoneNumber.startsWith("82", 1)) {
					phoneNumber = "0" + phoneNumber.substring(3);					
				} else {
					phoneNumber = "ERROR";					
					return phoneNumber;
				}
			}
			
			// Keeps only the first 11 characters, so "010123456789" (12 characters) becomes
			// "01012345678".
			if (11 < phoneNumber.length()) {
				phoneNumber = phoneNumber.substring(0, 11);
			}
		}

		return phoneNumber;
	}
	
	/**
	 * Compares the last four characters case-insensitively, so "song.MP3" gives true. A null path
	 * or one shorter than four characters gives false.
	 */
	public static boolean IsMP3File(String sourceFilePath)
	{
		if (sourceFilePath != null && 4 <= sourceFilePath.length())
		{
			String ext = sourceFilePath.substring(sourceFilePath.length() - 4, sourceFilePath.length() );
			if (ext.compareToIgnoreCase(".mp3") == 0)
				return true;
		}
	
		return false;		
	}
	
	/**
	 * Maps an extension to a numeric code: .wav 1, .mp3 2, .mpg or .mpeg 3, .mp4 4, .wmv 5, and
	 * anything else or a path under four characters -1. WebChannel turns codes 2 to 5 into
	 * Content-Type values.
	 */
	public static byte GetMediaType(String sourceFilePath)
	{
		byte ret = -1;
		
		if (sourceFilePath != null && 4 <= sourceFilePath.length())
		{
			String ext = sourceFilePath.substring(sourceFilePath.length() - 4, sourceFilePath.length() );
			// The five-character .mpeg suffix can't be seen in the four-character ext, so it is
			// tested with regionMatches on the full path. For a four-character path the start
			// index is -1, and regionMatches then returns false.
			if (ext.compareToIgnoreCase(".wav") == 0)
				ret = 1;
			else if (ext.compareToIgnoreCase(".mp3") == 0)
				ret = 2;
			else if (ext.compareToIgnoreCase(".mpg") == 0 || sourceFilePath.regionMatches(true, sourceFilePath.length() - 5, ".mpeg", 0, 5))
				ret = 3;
			else if (ext.compareToIgnoreCase(".wmv") == 0)
				ret = 5;
			else if (ext.compareToIgnoreCase(".mp4") == 0)
				ret = 4;
		}
		
		return ret;
	}
	
	/**
	 * File.exists is also true for directories, so this doesn't prove the path is a regular file.
	 * A null path throws from the File constructor.
	 */
	public static boolean IsFileExist(String filePath) {
		File fileToCheck = new File(filePath);
		return fileToCheck.exists();		
	}
	
	/**
	 * Deletes only a regular file. A null path, a directory or a missing path returns false
	 * without a log line, while a failed delete is logged and also returns false.
	 */
	public static boolean DeleteFile(String filePath) {
		boolean	bRet = false;
		if (filePath == null)
		{
			bRet = false;
		}
		else
		{
			try {
				File f = new File(filePath);
				if (f.isFile())
				{
					if (f.delete()) {
						Log("Deleted file: " + filePath);
						bRet = true;
					} else {
						Log("Failed to delete file: " + filePath);
						bRet = false;
					}
				}
			} catch (Exception e) {
				Log(e.getMessage());
				bRet = false;
			}
		}
		
		return bRet;
	}
	
	/**
	 * Returns the byte length of a regular file. A null path, a directory or a missing file gives
	 * -1, which lets callers tell an empty file (0) from an unusable path.
	 */
	public static long GetFileLength(String filePath)
	{
		long size = -1;
		
		if (filePath != null)
		{
			try {
				File f = new File(filePath);
				if (f.isFile())
				{
					size = f.length();
				}
			} catch (Exception e) {
				Log(e.getMessage());
			}
		}
		
		return size;
	}

	/**
	 * Opens the file, makes one read of up to count bytes into buffer at offset, and closes the
	 * file. The result is what that single read returned, which may be fewer than count bytes. It
	 * is -1 when the file can't be opened, at end of file, when the read throws or when close
	 * fails.
	 */
	public static int ReadFile(String filePath, byte[] buffer, int offset, int count)
	{
		int read = -1;
		
		FileInputStream inFile;
		File f = new File(filePath);
		
		try {
			inFile = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			Log("Error from ReadFile: Cannot find \"" + filePath + "\"");
			return read;
		}
		
		try {
			read = inFile.read(buffer, offset, count);
		} catch (IOException e) {
			Log("Error from ReadFile: Cannot read file" + filePath + "\"");
		}
		
		try {
			inFile.close();
		} catch (Exception e) {
			Log("Error from ReadFile: Cannot close file" + filePath + "\"");
			read = -1;
		}
		
		return read;
	}
	
	/**
	 * Sizes the array from File.length, then fills it with one read call. Returns null if the file
	 * can't be opened, the read throws or close fails.
	 */
	public static byte[] ReadFile(String filePath)
	{
		byte[] data = null;
		
		FileInputStream inFile;
		File f = new File(filePath);
		
		// Taken before the open. For a missing path this is 0, but the open below fails first and
		// null is returned.
		long fileSize = f.length();
		
		try {
			inFile = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			Log("Error from ReadFile: Cannot find \"" + filePath + "\"");
			return data;
		}

		data = new byte[(int) fileSize];
		
		try {
			inFile.read(data, 0, (int) fileSize);
		} catch (IOException e) {
			Log("Error from ReadFile: Cannot read file" + filePath + "\"");
			data = null;
		}

		try {
			inFile.close();
		} catch (Exception e) {
			Log("Error from ReadFile: Cannot close file" + filePath + "\"");
			return null;
		}
		return data;
	}

	/**
	 * Skips offset bytes, reads up to count bytes and returns a copy trimmed to what was read. A
	 * short skip or an immediate end of file gives an empty array, not null. Null means the open
	 * failed, the read threw or close failed.
	 */
	public static byte[] ReadFile(String filePath, int offset, int count)
	{
		byte[] data = null;
		
		FileInputStream inFile;
		File f = new File(filePath);
		
		try {
			inFile = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			Log("Error from ReadFile: Cannot find \"" + filePath + "\"");
			return data;
		}

		data = new byte[count];

		try {
			// Only the bytes read are returned: fewer than count near the end of the file
			int read = (inFile.skip(offset) == offset) ? inFile.read(data, 0, count) : -1;
			// Math.max turns a -1 into length 0. Example: offset 100 and count 50 on a 120-byte
			// file read 20 bytes and return a 20-byte array.
			data = Arrays.copyOf(data, Math.max(read, 0));
		} catch (IOException e) {
			Log("Error from ReadFile: Cannot read file" + filePath + "\"");
			data = null;
		}
		
		try {
			inFile.close();
		} catch (Exception e) {
			Log("Error from ReadFile: Cannot close file" + filePath + "\"");
			return null;
		}
		return data;
	}

	/**
	 * Reads into a caller buffer and reports failures by distinct codes: -1 when the open fails or
	 * at end of file, -2 when the read throws, and -3 when close fails. The -3 replaces any byte
	 * count already read.
	 */
	public static int ReadFile(String filePath, int offset, int count, byte[] outBuf, int outOffset)
	{
		int read = -1;
		
		FileInputStream inFile;
		File f = new File(filePath);
		
		try {
			inFile = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			Log("Error from ReadFile: Cannot find \"" + filePath + "\"");
			return -1;
		}
		
		try {
			inFile.skip(offset);
			read = inFile.read(outBuf, outOffset, count);
		} catch (IOException e) {
			Log("Error from ReadFile: Cannot read file" + filePath + "\"");
			read = -2;
		}
		
		try {
			inFile.close();
		} catch (Exception e) {
			Log("Error from ReadFile: Cannot close file" + filePath + "\"");
			read = -3;
		}
		return read;
	}
	
	/**
	 * Creates or truncates the file and writes the whole string in the platform default charset.
	 * Closing the BufferedWriter also flushes and closes the FileWriter underneath.
	 */
	public static void WriteFile(String fileContent, String filePath)
	{
		FileWriter outFile = null;
		try {
			outFile = new FileWriter(filePath);
			BufferedWriter buffFileWriter = new BufferedWriter(outFile);
			buffFileWriter.write(fileContent);
			buffFileWriter.close();
		} catch (Exception e) {
			Log("Error from WriteFile: Cannot write file" + filePath + "\"");
			// If the FileWriter was never created, close throws a NullPointerException, which this
			// inner catch absorbs.
			try { outFile.close(); } catch (Exception e1) {}
		}
	}

	/**
	 * Creates or truncates the file and writes every byte. An open failure is logged and ends the
	 * method at the null check, and a write failure is logged before the stream is closed.
	 */
	public static void WriteFile(byte[] fileContent, String filePath)
	{
		FileOutputStream outFile = null;
		File f = new File(filePath);
		
		try {
			outFile = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			Log("Error from WriteFile: Cannot find \"" + filePath + "\"");
		}

		if (outFile == null)
			return;

		try {
			outFile.write(fileContent);
			outFile.flush();
			outFile.close();
		} catch (IOException e) {
			Log("Error from WriteFile: Cannot write file" + filePath + "\"");
			try { outFile.close(); } catch (IOException e1) {}
			return;
		}
	}

	/**
	 * Same flow as the String overload, but for a char array.
	 */
	public static void WriteFile(char[] fileContent, String filePath)
	{
		FileWriter outFile = null;
		try {
			outFile = new FileWriter(filePath);
			BufferedWriter buffFileWriter = new BufferedWriter(outFile);
			buffFileWriter.write(fileContent);
			buffFileWriter.close();
		} catch (Exception e) {
			Log("Error from WriteFile: Cannot write file" + filePath + "\"");
			try { outFile.close(); } catch (Exception e1) {}
		}
	}

	/**
	 * Writes count characters of the string, starting at offset, into a truncated or new file. Any
	 * exception, not only an I/O one, is logged and swallowed.
	 */
	public static void WriteFile(String fileContent, int offset, int count, String filePath)
	{
		FileWriter outFile = null;
		try {
			outFile = new FileWriter(filePath);
			BufferedWriter buffFileWriter = new BufferedWriter(outFile);
			buffFileWriter.write(fileContent, offset, count);
			buffFileWriter.close();
		} catch (Exception e) {
			Log("Error from WriteFile: Cannot write file" + filePath + "\"");
			try { outFile.close(); } catch (Exception e1) {}
		}
	}

	/**
	 * Byte-range form of WriteFile(byte[]). offset and count must lie within fileContent, because
	 * only IOException is caught here.
	 */
	public static void WriteFile(byte[] fileContent, int offset, int count, String filePath)
	{
		FileOutputStream outFile = null;
		File f = new File(filePath);
		
		try {
			outFile = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			Log("Error from WriteFile: Cannot find \"" + filePath + "\"");
		}

		if (outFile == null)
			return;

		try {
			outFile.write(fileContent, offset, count);
			outFile.flush();
			outFile.close();
		} catch (IOException e) {
			Log("Error from WriteFile: Cannot write file" + filePath + "\"");
			try { outFile.close(); } catch (IOException e1) {}
			return;
		}
	}

	/**
	 * Char-range form: writes fileContent[offset, offset+count) into a truncated or new file.
	 */
	public static void WriteFile(char[] fileContent, int offset, int count, String filePath)
	{
		FileWriter outFile = null;
		try {
			outFile = new FileWriter(filePath);
			BufferedWriter buffFileWriter = new BufferedWriter(outFile);
			buffFileWriter.write(fileContent, offset, count);
			buffFileWriter.close();
		} catch (Exception e) {
			Log("Error from WriteFile: Cannot write file" + filePath + "\"");
			try { outFile.close(); } catch (Exception e1) {}
		}
	}

	/**
	 * Adds the string after any existing content and creates the file if it is missing. Its error
	 * message still says WriteFile.
	 */
	public static void AppendFile(String fileContent, String filePath)
	{
		FileWriter outFile = null;
		try {
			// false: overwrite mode, true: append mode
			outFile = new FileWriter(filePath, true);
			BufferedWriter buffFileWriter = new BufferedWriter(outFile);
			buffFileWriter.write(fileContent);
			buffFileWriter.close();
		} catch (Exception e) {
			Log("Error from WriteFile: Cannot write file" + filePath + "\"");
			try { outFile.close(); } catch (Exception e1) {}
		}
	}

	/**
	 * Byte form of AppendFile: opens the stream in append mode, writes everything, then flushes
	 * and closes it.
	 */
	public static void AppendFile(byte[] fileContent, String filePath)
	{
		FileOutputStream outFile = null;
		File f = new File(filePath);
		
		try {
			// false: overwrite mode, true: append mode
			outFile = new FileOutputStream(f, true);
		} catch (FileNotFoundException e) {
			Log("Error from WriteFile: Cannot find \"" + filePath + "\"");
		}

		if (outFile == null)
			return;

		try {
			outFile.write(fileContent);
			outFile.flush();
			outFile.close();
		} catch (IOException e) {
			Log("Error from WriteFile: Cannot write file" + filePath + "\"");
			try { outFile.close(); } catch (IOException e1) {}
			return;
		}
	}

	/**
	 * Char-array form of AppendFile, with the same flow as the String overload.
	 */
	public static void AppendFile(char[] fileContent, String filePath)
	{
		FileWriter outFile = null;
		try {
			// false: overwrite mode, true: append mode
			outFile = new FileWriter(filePath, true);
			BufferedWriter buffFileWriter = new BufferedWriter(outFile);
			buffFileWriter.write(fileContent);
			buffFileWriter.close();
		} catch (Exception e) {
			Log("Error from WriteFile: Cannot write file" + filePath + "\"");
			try { outFile.close(); } catch (Exception e1) {}
		}
	}

	/**
	 * Appends count characters of the string, starting at offset.
	 */
	public static void AppendFile(String fileContent, int offset, int count, String filePath)
	{
		FileWriter outFile = null;
		try {
			// false: overwrite mode, true: append mode
			outFile = new FileWriter(filePath, true);
			BufferedWriter buffFileWriter = new BufferedWriter(outFile);
			buffFileWriter.write(fileContent, offset, count);
			buffFileWriter.close();
		} catch (Exception e) {
			Log("Error from WriteFile: Cannot write file" + filePath + "\"");
			try { outFile.close(); } catch (Exception e1) {}
		}
	}

	/**
	 * Appends fileContent[offset, offset+count). As with the write form, the range must lie within
	 * the array.
	 */
	public static void AppendFile(byte[] fileContent, int offset, int count, String filePath)
	{
		FileOutputStream outFile = null;
		File f = new File(filePath);
		
		try {
			// false: overwrite mode, true: append mode
			outFile = new FileOutputStream(f, true);
		} catch (FileNotFoundException e) {
			Log("Error from WriteFile: Cannot find \"" + filePath + "\"");
		}

		if (outFile == null)
			return;

		try {
			outFile.write(fileContent, offset, count);
			outFile.flush();
			outFile.close();
		} catch (IOException e) {
			Log("Error from WriteFile: Cannot write file" + filePath + "\"");
			try { outFile.close(); } catch (IOException e1) {}
			return;
		}
	}

	/**
	 * Appends count characters of the char array, starting at offset.
	 */
	public static void AppendFile(char[] fileContent, int offset, int count, String filePath)
	{
		FileWriter outFile = null;
		try {
			// false: overwrite mode, true: append mode
			outFile = new FileWriter(filePath, true);
			BufferedWriter buffFileWriter = new BufferedWriter(outFile);
			buffFileWriter.write(fileContent, offset, count);
			buffFileWriter.close();
		} catch (Exception e) {
			Log("Error from WriteFile: Cannot write file" + filePath + "\"");
			try { outFile.close(); } catch (Exception e1) {}
		}
	}

	/**
	 * Reads four bytes from offset as a little-endian int; the 0xFF masks stop sign extension.
	 * Example: {0x78,0x56,0x34,0x12} gives 0x12345678. Needs offset+3 to be inside the array.
	 */
	public static int BytesToInteger(byte[] buffer, int offset)
	{
	    //little endian
	    int ret = (buffer[offset + 3]&0xFF)<<24 |(buffer[offset + 2]&0xFF)<<16|(buffer[offset + 1]&0xFF)<<8|(buffer[offset]&0xFF);
	    return ret;
	}

	/**
	 * Here the byte at offset is the most significant, so {0x12,0x34,0x56,0x78} gives 0x12345678.
	 */
	public static int BytesToIntegerBigEndian(byte[] buffer, int offset)
	{
	    //big endian
	    int ret = (buffer[offset + 3]&0xFF) | (buffer[offset + 2]&0xFF)<<8|(buffer[offset + 1]&0xFF)<<16|(buffer[offset]&0xFF)<<24;
	    return ret;
	}

	/**
	 * Reads two little-endian bytes. The short cast keeps the sign, so {0xFF,0xFF} gives -1.
	 */
	public static short BytesToShort(byte[] buffer, int offset)
	{
	    //little endian
		short ret = (short) ((buffer[offset + 1]&0xFF)<<8|(buffer[offset]&0xFF));
	    return ret;
	}

	/**
	 * Inverse of BytesToInteger, writing the low byte first: 0x12345678 becomes 78 56 34 12 at
	 * offset through offset+3. The offset++ steps change only the local copy.
	 */
	public static void IntegerToBytes(int nSrc, byte[] buffer, int offset)
	{
	    //little endian
	    buffer[offset++] = (byte) nSrc;
	    buffer[offset++] = (byte) (nSrc>>8);
	    buffer[offset++] = (byte) (nSrc>>16);
	    buffer[offset++] = (byte) (nSrc>>24);
	}	

	/**
	 * Inverse of BytesToShort. The shift works on the sign-extended int and the byte cast keeps
	 * the low eight bits, so -2 becomes FE FF.
	 */
	public static void ShortToBytes(short nSrc, byte[] buffer, int offset)
	{
	    //little endian
	    buffer[offset++] = (byte) nSrc;
	    buffer[offset++] = (byte) (nSrc>>8);
	}
	
	/**
	 * Shifts the array left in place by infrontByte positions and zero-fills the freed tail,
	 * keeping the array length. Example: {1,2,3,4,5} with 2 becomes {3,4,5,0,0}. A count at or
	 * above the length clears the whole array, and null or a non-positive count leaves it
	 * untouched.
	 */
	public static void DeleteFront(byte[] inBuffer, int infrontByte)
	{
		if (inBuffer == null || infrontByte <= 0)
			return;
		
		int nFrontRemoveByte = infrontByte;
		
		if (nFrontRemoveByte > inBuffer.length)
			nFrontRemoveByte = inBuffer.length;
		
		// Copying upward from index 0 never overwrites a byte before it is read, because each
		// source index lies ahead of its destination.
		for (int i = 0; i < inBuffer.length - nFrontRemoveByte; i++)
		{
			inBuffer[i] = inBuffer[i + nFrontRemoveByte];
		}
		
		// Zeroes the last nFrontRemoveByte slots; for {1,2,3,4,5} with 2, that is indexes 4 and 3.
		for (int i = inBuffer.length - 1; i > (inBuffer.length - 1 - nFrontRemoveByte); i--)
		{
			inBuffer[i] = 0;
		}
		
		return;
	}
	
	/**
	 * True only when the external storage state equals MEDIA_MOUNTED. A read-only mount and every
	 * other state give false.
	 */
	public static boolean IsSDCardReady() {
		boolean	bRet = false;
		String	mountedState = Environment.MEDIA_MOUNTED;
		String sdStatus = Environment.getExternalStorageState();
		
		if (mountedState.compareToIgnoreCase(sdStatus) == 0) {
			bRet = true;
		} else {
			bRet = false;
		}
		
		return bRet;
	}
	

	/**
	 * Compares a calendar date with today's local date: 1 if it is later, 0 if it is the same day,
	 * -1 if it is earlier. Example: same year and month but day one higher gives 1. The three
	 * conditions cover every ordering, so no input reaches the -100 branch.
	 */
	public static int CheckDate(int year, int month, int day)
	{
		int isFuture = 0;
		
		Date curDate = new Date();
	    // Date.getYear counts from 1900 and getMonth from 0. Both are shifted so callers pass a
	    // full year and a 1-based month.
	    int nCurYear = curDate.getYear() + 1900;
	    int nCurMonth = curDate.getMonth() + 1;
	    int nCurDay = curDate.getDate();
	    
	    if (nCurYear < year || (nCurYear == year && nCurMonth < month) || (nCurYear == year && nCurMonth == month && nCurDay < day))
	    {
	    	isFuture = 1;
	    }
	    else if (nCurYear == year && nCurMonth == month && nCurDay == day)
	    {
	    	isFuture = 0;
	    }
	    else if (nCurYear > year || (nCurYear == year && nCurMonth > month) || (nCurYear == year && nCurMonth == month && nCurDay > day))
	    {
	    	isFuture = -1;
	    }
	    else
	    {
	    	Log("CheckDate: Logic error!");
	    	isFuture = -100;
	    }
	    
	    return isFuture;
	}
	
	/**
	 * Refines a same-day result by hour (0 to 23, as getHours returns) and minute. A different day
	 * returns the date comparison unchanged.
	 */
	public static int CheckDate(int year, int month, int day, int hour, int min)
	{
		int isFuture = 0;
		
		Date curDate = new Date();
	    int nCurMin = curDate.getMinutes();
	    int nCurHour = curDate.getHours();
	    
	    isFuture = CheckDate(year, month, day);
	    if (isFuture == 0)
	    {
		    if (nCurHour < hour || (nCurHour == hour && nCurMin < min))
		    {
		    	isFuture = 1;
		    }
		    else if (nCurHour == hour && nCurMin == min)
		    {
		    	isFuture = 0;
		    }
		    else if (nCurHour > hour || (nCurHour == hour && nCurMin > min))
		    {
		    	isFuture = -1;
		    }
		    else
		    {
		    	Log("CheckDate: Logic error!");
		    	isFuture = -100;
		    }
	    }
	    
	    return isFuture;
	}

}
