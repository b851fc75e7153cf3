/*
 * Serves one HTTP client over a SocketChannel. OnReceive URL-decodes and parses the request with
 * HTTPAnalyzer, maps its target to a file under the working directory and builds headers with
 * HTTPBuilder. A request without a range gets 200 with the file size as length; one with a range
 * gets 206 plus Content-Range. A new thread then writes the header bytes and the file body, in
 * chunks of NETWORK_BUFFER_SIZE, and calls CloseChannel, which also runs when parsing or the file
 * lookup fails. Log has an empty body, so nothing here is printed.
 */
package com.peltalia.streaming;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.nio.file.Paths;

public class WebChannel {

	private static void Log(String log) {
	}
	
	/**
	 * Sets both the reader buffer capacity and the largest file chunk read and sent per write
	 * loop.
	 */
	public static final int NETWORK_BUFFER_SIZE = 4096;
	
	private ByteBuffer		mReaderBuffer = null;

	private SocketChannel	mSocketChannel = null;
	/**
	 * Peer address captured at construction. It is null when the socket or its remote address is
	 * missing, and it is used only in log text.
	 */
	private String			mRemoteIP = null;
	
	private WebChannel()
	{

	}
	
	
	/**
	 * Reads the peer address up front, so CloseChannel can still name it after the socket is
	 * closed.
	 */
	public WebChannel(SocketChannel socketChannel)
	{
		mReaderBuffer = ByteBuffer.allocate(NETWORK_BUFFER_SIZE);
		mSocketChannel = socketChannel;
		Socket s = mSocketChannel.socket();
		if (null != s)
		{
			InetAddress remote = s.getInetAddress();
			if (remote != null)
			{
				mRemoteIP = remote.getHostAddress();				
			}
		}
	}
	
	
	public ByteBuffer GetReaderBuffer()
	{
		return mReaderBuffer;
	}
	
	public String GetIP()
	{
		return mRemoteIP;
	}
	
	
	/**
	 * Closes the socket, then the channel. An IOException at any step skips the remaining steps
	 * and is only logged. It can run twice for one channel, once from a failed socket write and
	 * again at the end of the worker thread.
	 */
	public void CloseChannel()
	{
		Log("CloseChannel called!");
		
		try {
			if (mRemoteIP != null) {
				Log("Client channel with IP: " + mRemoteIP + " has been closed successfully!");
			} else {
				Log("Client with invalid socket has been closed!");
			}
			
			// try to finish connection
			mSocketChannel.finishConnect();
			Socket socket = mSocketChannel.socket();
			if (null != socket)
				socket.close();
			mSocketChannel.close();
			
			Log("Disconnected client: " + mRemoteIP);
		} catch (IOException e) {
			Log("IOException from CloseChannel: " + e.getMessage());
		}
	}
	
	
	/**
	 * The full recvBuf array is decoded, while recvSize appears only in the log line.
	 */
	public void OnReceive(byte[] recvBuf, int recvSize)
	{
		Log("[WebChannel] Bytes from client " + mRemoteIP + ": " + recvSize);
		
		String requestString = null;
		try {
			requestString = new String(recvBuf, "UTF-8");
			// Turns escapes such as %20 in the target into plain characters before HTTPAnalyzer
			// sees the request.
			requestString = URLDecoder.decode(requestString, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e1) {
			// A '%' without two hex digits after it: the request is read as it came
			e1.printStackTrace();
		}
		
		HTTPAnalyzer analyzer = new HTTPAnalyzer(requestString.getBytes());
		analyzer.Analyze();
		if (analyzer.IsSucceed())
		{
			final HTTPBuilder builder = new HTTPBuilder();

			String httpTarget = analyzer.GetHttpTarget();

			String filePath = httpTarget;
			// Strips one leading slash so the target resolves against the working directory;
			// "/media/a.mp4" becomes "media/a.mp4".
			if (filePath.charAt(0) == '/') filePath = filePath.substring(1, filePath.length());
			
			// The file is taken from the working folder, and the path must stay inside it
			Path root = Paths.get("").toAbsolutePath();
			// normalize folds ".." segments before the prefix test, so "../x.mp3" lands outside
			// root and is refused. IsFileExist resolves the same relative path against the same
			// working directory.
			if (!root.resolve(filePath).normalize().startsWith(root) || !IOUtility.IsFileExist(filePath)) {
				Log("Requested file " + filePath + " doesn't exist!");
				CloseChannel();
				return;
			}
			
			
			long fileSize = IOUtility.GetFileLength(filePath);
			
			
			byte mediaType = -1;
			String mediaTypeString = null;
			if (filePath != null) {
				mediaType = IOUtility.GetMediaType(filePath);
			}
			// Codes come from IOUtility.GetMediaType. A .wav file (1) and unknown types get no
			// Content-Type header.
			if (mediaType == 2) {
				mediaTypeString = "audio/mp3";
			} else if (mediaType == 4) {
				mediaTypeString = "video/mp4";
			} else if (mediaType == 3) {
				mediaTypeString = "video/mpeg";
			} else if (mediaType == 5) {
				mediaTypeString = "video/x-ms-wmv";
			} else {
				Log("Unexpected content type: " + mediaType);
			}
			if (mediaTypeString != null)
			{
				builder.AddHeader("Content-Type", mediaTypeString);
			}
			
			Log("Requested File Path: " + filePath);
			
			final String respFile = filePath;
			
			final HTTPAnalyzer.ContentRange range = analyzer.GetRange();
			if (null == range)
			{
				builder.SetHttpVersion("1.1");
				builder.SetHttpCode(200);
				builder.SetHttpRemark("OK");
				builder.AddHeader("Accept-Ranges", "bytes");
				builder.SetLength(fileSize);
				
				// The header bytes are built before the thread starts and held in a final local,
				// so the anonymous Thread can capture them.
				final byte[] responseBuffer = builder.GetByBuffer();
				Log(new String(responseBuffer));
				
				// Sending runs on its own thread so OnReceive returns at once. The header must go
				// before the body, and the close must come last.
				Thread t = new Thread() {
					public void run() {
						OnResponse(responseBuffer, responseBuffer.length);
						OnResponse(respFile);
						CloseChannel();						
					} 
				};
				
				t.start();
			}
			else
			{
				builder.SetHttpVersion("1.1");
				builder.SetHttpCode(206);
				builder.SetHttpRemark("Partial content");

				if (range.EndIndex > 0)
				{
					builder.AddHeader("Content-Range", "bytes " + range.StartIndex + "-" + range.EndIndex + "/" + fileSize);
					// The range is inclusive, so bytes 0-499 give a length of 500.
					builder.SetLength(range.EndIndex - range.StartIndex + 1);
				}
				else
				{
					// Without a positive end the range runs to the last byte. Example: fileSize
					// 1000 and StartIndex 500 give "bytes 500-999/1000" and a length of 500.
					range.EndIndex = fileSize -1;
					range.FullSize = fileSize;
					
					builder.AddHeader("Content-Range", "bytes " + range.StartIndex + "-" + (fileSize - 1) + "/" + fileSize);
					builder.SetLength(range.FullSize - range.StartIndex);
				}
				
				Log("Partial response!");
				

				final String fileToSend = filePath;
				
				Thread t = new Thread() {
					public void run() {
						byte[] responseBuffer = builder.GetByBuffer();
						OnResponse(responseBuffer, responseBuffer.length);
						// The body length is FullSize minus StartIndex, with FullSize taken from
						// the analyzer or from the branch above.
						OnResponse(fileToSend, range.StartIndex, range.FullSize - range.StartIndex);
						CloseChannel();						
					} 
				};
				
				t.start();
			}
		}
		else
		{
			Log("Failed to parse HTTP!");
			CloseChannel();
		}
	}

	
	/**
	 * Sends the whole file, starting at offset 0.
	 */
	private long OnResponse(String file)
	{
		return OnResponse(file, 0, IOUtility.GetFileLength(file));
	}
	
	/**
	 * Streams count bytes of the file from offset. It returns the number of bytes sent, or -1 when
	 * the open, skip, a send or the close fails, or when end of file comes before count bytes. A
	 * count of 0 reads nothing and returns 0.
	 */
	private long OnResponse(String file, long offset, long count)
	{
		int read = -1;
		
		FileInputStream inFile;
		File f = new File(file);
		
		long nTotalRead = 0;
		
		byte[] outBuf = new byte[NETWORK_BUFFER_SIZE];
		
		try {
			inFile = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			Log("Error from ReadFile: Cannot find \"" + file + "\"");
			return read;
		}

		if (offset > 0)
		{
			// skip for given offset of resuming point
			try {
				inFile.skip(offset);				
			} catch (Exception e) {
				Log("Error while skipping file's offset: " + e.getMessage());
				try {
					inFile.close();
				} catch (Exception e1) {
					Log("Error from ReadFile: Cannot close file" + file + "\"");
					return -1;
				}		
				return -1;
			}
		}
		
		try {
			while(true) {
				// Each read asks for no more than the bytes still owed, so the last chunk stops
				// exactly at count. With count 10000 the reads ask for 4096, 4096, then 1808.
				read = inFile.read(outBuf, 0, (int) Math.min(NETWORK_BUFFER_SIZE, count - nTotalRead));
				if (read > 0) {
					int onResponseRead = OnResponse(outBuf, 0, read); 
					if (read != onResponseRead)
					{
						Log("Failed to send all data " + nTotalRead + "/" + count);
						nTotalRead = -1;
						inFile.close();
						break;
					}
				
					nTotalRead += read;
					// Loops until count bytes have gone out. A read of 0 or -1 falls through to
					// the final comparison.
					if (nTotalRead < count)
						continue;
				}
	
				try {
					inFile.close();
				} catch (Exception e) {
					Log("Error from ReadFile: Cannot close file" + file + "\"");
					return -1;
				}
				
				if (nTotalRead == count)
				{
					Log("Succeeded sending file.");							
				}
				else
				{
					Log("Buffer size checksum error!");
					nTotalRead = -1;
				}
				break;
			}
		} catch (IOException e) {
			Log("Error from ReadFile: Cannot read file" + file + "\"");
			
			if (inFile != null)
			{
				try {
					inFile.close();
				} catch (IOException e1) {
					Log("Exception occurred while closing file.");
					return -1;
				}
			}

			return -1;
		}
		
		return nTotalRead;
	}
	
	private int OnResponse(byte[] data, int length)
	{
		return OnResponse(data, 0, length);
	}
	
	/**
	 * Writes data[offset, offset+length) to the socket, looping because one SocketChannel write
	 * may take only part of the buffer. Returns length on success. A length of 0, a negative write
	 * count or any exception gives -1.
	 */
	private int OnResponse(byte[] data, int offset, int length)
	{
		ByteBuffer dataBuffer = ByteBuffer.wrap(data, offset, length);
		int totalWriteBytes = 0;
		
		try {
			do {
				if (!dataBuffer.hasRemaining()) {
					return -1;
				}
	
				// write data if there is no error
				int writtenBytes=0;
				// On a negative write count the channel is closed here at once.
				if((writtenBytes=mSocketChannel.write(dataBuffer)) < 0){
					Log("Error on sending buffer to client: " + mRemoteIP);
					CloseChannel();
					return -1;
				} else {		
					totalWriteBytes += writtenBytes;											
					if(totalWriteBytes == length){
						Log("Sent " + totalWriteBytes + " bytes to " + mRemoteIP);
						break;
					}
					else if (totalWriteBytes > length)
					{
						Log("Total size error!");
						return -1;
					}
				}
			} while(true);
		} catch (Exception e) {
			Log("Exception on sending buffer to client: " + e.getMessage());
			return -1;
		}

		return totalWriteBytes;
	}
}
