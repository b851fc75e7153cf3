package com.peltalia.streaming;

/**
 * Reads an HTTP request: the request line and the headers up to the blank line. The bytes may be
 * followed by zeros, as WebChannel hands over its whole buffer.
 */
public class HTTPAnalyzer
{
	/**
	 * A Range "bytes=S-E" gives StartIndex S, EndIndex E and FullSize E+1; "bytes=S-" leaves
	 * EndIndex at -1 and FullSize at 0, for the caller to set from the file.
	 */
	public static class ContentRange
	{
		public long StartIndex = 0;
		public long EndIndex = -1;
		public long FullSize = 0;
	}

	private byte[] mRequest = null;
	private boolean mIsSucceed = false;
	private String mHttpTarget = null;
	private ContentRange mRange = null;

	public HTTPAnalyzer(byte[] request)
	{
		mRequest = request;
	}

	public void Analyze()
	{
		String request = new String(mRequest);
		int end = request.indexOf('\0');
		if (end >= 0)
			request = request.substring(0, end);
		end = request.indexOf("\r\n\r\n");
		if (end >= 0)
			request = request.substring(0, end);

		String[] lines = request.split("\r?\n");
		// Request line: method, target and HTTP version, one space apart; the target may hold
		// spaces, as WebChannel decodes "%20" before it hands the request over
		String line = lines[0];
		int first = line.indexOf(' '), last = line.lastIndexOf(' ');
		mIsSucceed = first > 0 && last > first + 1 && line.substring(0, first).matches("[A-Z]+")
				&& line.charAt(first + 1) == '/' && line.substring(last + 1).matches("HTTP/\\d\\.\\d");
		if (!mIsSucceed)
			return;
		mHttpTarget = line.substring(first + 1, last);

		for (int i = 1; i < lines.length; i++)
		{
			int colon = lines[i].indexOf(':');
			if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase("Range"))
				mRange = ParseRange(lines[i].substring(colon + 1).trim());
		}
	}

	private static ContentRange ParseRange(String value)
	{
		if (!value.matches("bytes=\\d+-\\d*"))
			return null;
		String[] bounds = value.substring("bytes=".length()).split("-");
		ContentRange range = new ContentRange();
		range.StartIndex = Long.parseLong(bounds[0]);
		if (bounds.length > 1)
		{
			range.EndIndex = Long.parseLong(bounds[1]);
			range.FullSize = range.EndIndex + 1;
		}
		return range;
	}

	public boolean IsSucceed()
	{
		return mIsSucceed;
	}

	public String GetHttpTarget()
	{
		return mHttpTarget;
	}

	public ContentRange GetRange()
	{
		return mRange;
	}
}
