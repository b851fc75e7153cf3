/*
 * Reports and switches the device's Wi-Fi and mobile hotspot state through one WifiManager fetched
 * in the constructor. getWifiState treats the device as on when plain Wi-Fi is enabled or, failing
 * that, when the hidden getWifiApState method, found by reflection, returns an enabled code.
 * setMobileApEnabled turns Wi-Fi off, calls the hidden setWifiApEnabled with a null configuration,
 * and reads back the resulting state code.
 */
package com.dalmelio.util;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

public class WifiAPManager
{
	public static final int WIFI_AP_STATE_DISABLING			= 0;
	public static final int WIFI_AP_STATE_DISABLED			= 1;
	public static final int WIFI_AP_STATE_ENABLING			= 2;
	public static final int WIFI_AP_STATE_ENABLED			= 3;
	/**
	 * getWifiState treats both this code and WIFI_AP_STATE_ENABLED as an active hotspot.
	 */
	public static final int WIFI_AP_STATE_ENABLED_ICS		= 13;
	public static final int WIFI_AP_STATE_FAILED			= 4;
	public static final int WIFI_AP_STATE_UNKNOWN			= -1;

	private WifiManager		m_Wifi							= null;
	private WifiInfo		m_WifiInfo;

	public WifiAPManager(Context context)
	{
		m_Wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		m_WifiInfo = m_Wifi.getConnectionInfo();
	}
	
	public boolean getWifiState()
	{
		boolean bOn = false;
		if(m_Wifi.isWifiEnabled() == true)
			bOn = true;
		else
		{
			try
			{
				Method method = m_Wifi.getClass().getMethod("getWifiApState");
				int nState = (Integer) method.invoke(m_Wifi);
				if(nState == WIFI_AP_STATE_ENABLED || nState == WIFI_AP_STATE_ENABLED_ICS)
					bOn = true;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			
		}
		
		return bOn;
	}
	
	/**
	 * Returns the state code read after the switch, or -1 when any reflective step throws.
	 */
	public int setMobileApEnabled(boolean bEnable)
	{
		if(bEnable)
		{
			if(m_Wifi.getConnectionInfo() != null)
			{
				m_Wifi.setWifiEnabled(false);
				try
				{
					// Gives the Wi-Fi shutdown a second to take effect before the hotspot is
					// switched.
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
				}
			}
		}
		
		int nState = -1;
		try
		{
			m_Wifi.setWifiEnabled(false);
			Method method = m_Wifi.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
			method.invoke(m_Wifi, null, bEnable);
			method = m_Wifi.getClass().getMethod("getWifiApState");
			nState = (Integer) method.invoke(m_Wifi);
		} catch (Exception e)
		{
			Log.e("VideoList", "AMLMobileAP Exception :: SetWifiApEnabled : " + e);
		}
		
		return nState;
	}
}
