package com.peltalia.Broadcast;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Sends mSendData to the .255 address of each local IPv4 address's first three octets,
 * repeatedly on a Timer thread.
 */
public class UDPBroadcaster
{
	private Timer				mTimerCbTimer				= null;
	private TimerTask			mTimerCbTask				= null;

	private UDPClient			mUDPClient					= null;
	
	private int[][]				mMyIPList					= null;
	
	private int					mReceiverPort				= -1;

	private String				mSendData					= null;
	
	private byte[] 				mSendBuffer					= new byte[100];
	/**
	 * Constructor로서, UDPBroadcaster 객체를 생성하는 것은, Broadcasting을 수행하기 위한
	 * UDP Broadcast 준비와 인스턴스 변수들을 초기화하는 것과 같다.
	 * 	<br/>
	 * 	<br/>
	 */
	public UDPBroadcaster()
	{
		if (mUDPClient == null)
			mUDPClient = new UDPClient(null);	// Broadcaster는 데이터를 보내는 기능만 사용하므로 notifier 없이 생성한다.
	}
	
	private void Log(String strMsg)
	{
		Log.e("UDPBroadcaster", strMsg);
	}
	/**
	 * UDP Broadcasting을 시작한다.
	 * 
	 * @param nPort : 타겟이 되는 기기가 동작하는 포트번호
	 * @param _interval : Broadcasting packet이 전송될 주기
	 * @param strData : 전송 문자열 데이터
	 * 	<br/>
	 * 	<br/>
	 */
	public void StartBroadcast(int nPort, int _interval, String strData)
	{
		mReceiverPort = nPort;
		mSendData = strData;
		StartTimerCallback(_interval);
	}
	/**
	 * Timer 혹은 callback mechanism에 의해 주기적으로 Broadcasting 조건 체크를 요청받는 method.<br>
	 * 사용하는 Device의 IP 리스트를 받아서, broadcast 문자열을 Send한다.
	 * 	<br/>
	 * 	<br/>
	 */
	protected synchronized void OnTimerCallback()
	{	
		mMyIPList = NetUtility.GetIPAddressIntegers();		
		// Addresses are re-read every tick, so an interface that comes up later is picked up; the
		// tick is skipped when none exist or the port is out of range.
		if (mUDPClient == null || mMyIPList == null || mReceiverPort <= 0 || mReceiverPort > 65536)
			return;

		for(int i=0;i<mMyIPList.length;i++)
		{
			// Only IPv4 addresses have a .255 broadcast address
			if (mMyIPList[i].length != 4)
				continue;
			String strSelfIP = String.valueOf(mMyIPList[i][0]) + "." + mMyIPList[i][1] + "." + mMyIPList[i][2];
			//				   Subnet structure(C-class)   => Send to everyone of them. * but the last byte
			String bcsAddr = strSelfIP + ".255"; // 同じNWセグメントの全ての端末にメッセージを送信する。
	
			clearBuffer(mSendBuffer);
			
			try {
				// The text is encoded as euc-kr, so the receiver must decode with the same
				// charset.
				mUDPClient.Send(mSendData.getBytes("euc-kr"), bcsAddr, mReceiverPort);
				Log.d("UDPBroadcast","# Broadcast! : " + mSendData);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * UDP Broadcasting을 요청한 Timer cycle이 울릴때마다 주기적으로 수행될 method를 등록하기 위해
	 * 사용된다.
	 *
	 * @param _interval : Broadcasting packet이 전송될 주기
	 * 	<br/>
	 * 	<br/>
	 */
	protected void StartTimerCallback(int _interval)
	{
		// Restarting replaces any previous schedule; both fields are nulled here, so new ones are
		// always built, and the first send happens at once, then every _interval ms.
		FinishTimerCallback();
		
		if (mTimerCbTimer == null && mTimerCbTask == null)
		{
			mTimerCbTimer = new Timer();
			mTimerCbTask = new TimerTask()
			{
				public void run()
				{
					OnTimerCallback();
				}
			};
		}
		
		// 等間隔にセットする。
		mTimerCbTimer.schedule(mTimerCbTask, 0, _interval);
	}
	/**
	 * Timer cycle을 중단하여, UDP Broadcasting을 위한 Timer callback에 등록된 method처리의 종료를 요청한다.
	 * 	<br/>
	 * 	<br/>
	 */
	private void FinishTimerCallback()
	{
		try
		{
			if (mTimerCbTimer != null)
				mTimerCbTimer.cancel();
		}
		catch (Exception ex)
		{
			Log("Error on canceling mTimerCbTimer!");
		}
		try
		{
			if (mTimerCbTask != null)
				mTimerCbTask.cancel();
		}
		catch (Exception ex)
		{
			Log("Error on canceling mTimerCbTask");
		}
		// A cancelled Timer/TimerTask cannot be scheduled again
		mTimerCbTimer = null;
		mTimerCbTask = null;
	}
	/**
	 * UDPBroadcaster 객체 내 모든 메모리를 해지하여 종료한다.
	 * 	<br/>
	 * 	<br/>
	 */
	public synchronized void Destroy()
	{
		// The client is released before the timer stops, but never during a tick, as both hold
		// this object's lock; a second call finds both already null.
		if (mUDPClient != null)
		{
			mUDPClient.Destroy();
			mUDPClient = null;
		}
		FinishTimerCallback();
	}
	/**
	 * Buffer를 0으로 초기화.
	 * 
	 * @param buf : Buffer 변수
	 * 	<br/>
	 * 	<br/>
	 */
	private void clearBuffer(byte[] buf)
	{
		for(int i=0;i<buf.length;i++)
		{
			buf[i] = 0;
		}
	}
}
