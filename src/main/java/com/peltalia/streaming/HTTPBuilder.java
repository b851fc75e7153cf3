/*
 * Assembles an HTTP response head as bytes: a status line from version, code and remark (1.1, 200
 * and OK unless set), then the added headers in call order, then Content-Length and the blank
 * line.
 */
package com.peltalia.streaming;

/**
 * Builds a response head: the status line, the added headers, Content-Length and the blank line.
 */
public class HTTPBuilder
{
	private String mHttpVersion = "1.1";
	private int mHttpCode = 200;
	private String mHttpRemark = "OK";
	private StringBuilder mHeaders = new StringBuilder();
	private long mLength = 0;

	public void SetHttpVersion(String version)
	{
		mHttpVersion = version;
	}

	public void SetHttpCode(int code)
	{
		mHttpCode = code;
	}

	public void SetHttpRemark(String remark)
	{
		mHttpRemark = remark;
	}

	public void AddHeader(String name, String value)
	{
		mHeaders.append(name).append(": ").append(value).append("\r\n");
	}

	public void SetLength(long length)
	{
		mLength = length;
	}

	public byte[] GetByBuffer()
	{
		// Content-Length is always written, as 0 when SetLength was never called, and it always
		// follows every added header.
		return ("HTTP/" + mHttpVersion + " " + mHttpCode + " " + mHttpRemark + "\r\n" + mHeaders
				+ "Content-Length: " + mLength + "\r\n\r\n").getBytes();
	}
}
