/*
 * Static helpers for Wi-Fi, the mobile hotspot and the device's own IP addresses. The hotspot
 * methods look up hidden WifiManager methods by name among its declared methods and call them by
 * reflection. A failed lookup ends in false or no action, and errors during the call are only
 * logged. The address methods walk every network interface and address, skip loopback ones, and
 * return strings, unsigned byte arrays or the first match, with null meaning none was found. The
 * setters check the current state first and do nothing when it already matches.
 */
package com.peltalia.Broadcast;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public class NetUtility
{
	private static void Log(String strMsg)
	{
		Log.e("NetUtility", strMsg);
	}
	
	
	public static boolean IsMobileAPOn(Context context)
	{
		WifiManager wifiManager;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		Method wmMethod = null;
		// getDeclaredMethods only sees methods declared on the runtime class itself; when several
		// share the name, the last one listed wins.
		Method[] wmMethods = wifiManager.getClass().getDeclaredMethods();
		for (Method method: wmMethods)
		{
			if (method.getName().compareTo("getWifiApState") == 0)
				wmMethod = method;
	    }
		if (wmMethod != null)
		{
			try
			{
				int nRet = (Integer) wmMethod.invoke(wifiManager);
				// Enabling counts as on, so a hotspot that is still starting up is reported as
				// active.
				return (nRet == WifiManager.WIFI_STATE_ENABLED || nRet == WifiManager.WIFI_STATE_ENABLING);  
			}
			catch (Exception ex)
			{
				Log("Exception from getWifiApState.invoke: " + ex.getMessage());
			}
		}
		return false;
	}
	
	public static void SetMobileAP(Context context, boolean bOn)
	{
		WifiManager wifiManager;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		Method wmMethod = null;
		Method[] wmMethods = wifiManager.getClass().getDeclaredMethods();
		for (Method method: wmMethods)
		{
			if (method.getName().compareTo("setWifiApEnabled") == 0)
				wmMethod = method;
	    }
		if (wmMethod != null)
		{
			try
			{
				boolean isOn = IsMobileAPOn(context);
				if (isOn == bOn)
					return;
				// Passes a null WifiConfiguration along with the requested on/off flag.
				wmMethod.invoke(wifiManager, null, bOn);
				if (bOn)
					Log("Turning on mobile AP...");
				else
					Log("Turning off mobile AP...");
			}
			catch (Exception ex)
			{
				Log("Exception from getWifiApState.invoke: " + ex.getMessage());
			}
		}			
	}

	public static boolean IsWifiOn(Context context)
	{
		boolean result = false;
		
		WifiManager wifiManager = null;
		
		if (context != null)
		{
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	
			if (wifiManager == null)
				return result;
		}
		
		try
		{
			int state = wifiManager.getWifiState();
			// Enabling counts as on, as in IsMobileAPOn.
			result = (state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING);
		}
		catch (Exception ex)
		{
			Log("Exception from getWifiState.invoke: " + ex.getMessage());
		}
		return result;	
	}
	
	public static boolean IsWifiConnected(Context context)
	{
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	
		// An IP of 0 means no address has been assigned, which is taken here as not connected.
		if(wifiInfo.getIpAddress() == 0) return false;
		else return true;
	}
	
	public static void SetWiFi(Context context, boolean bOn)
	{
		WifiManager wifiManager;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		Method wmMethod = null;
		// The reflective lookup only gates the call; once a setWifiEnabled method is found, the
		// public API is used directly.
		Method[] wmMethods = wifiManager.getClass().getDeclaredMethods();
		for (Method method: wmMethods)
		{
			if (method.getName().compareTo("setWifiEnabled") == 0)
				wmMethod = method;
	    }
		if (wmMethod != null)
		{
			try
			{
				boolean isOn = IsWifiOn(context);
				if (isOn == bOn)
					return;
				
				wifiManager.setWifiEnabled(bOn);
				
				if (bOn)
					Log("Turning on WiFi...");
				else
					Log("Turning off WiFi...");
			}
			catch (Exception ex)
			{
				Log("Exception from setWifiEnabled: " + ex.getMessage());
			}
		}			
	}	
	
	public static boolean IsMyIP(String strIP)
	{
		boolean isMine = false;
		
		// Compares text exactly, so the caller's string must match getHostAddress formatting;
		// returns false for null input or when the device has no non-loopback address.
		if (strIP != null)
		{
			String[] strMyIPs = GetIPAddressStrings();
			if (strMyIPs != null)
			{
				for (String strMyIP : strMyIPs)
				{
					if (strMyIP == null)
						continue;
					if (strMyIP.compareTo(strIP) == 0)
						return true;
				}
			}
		}
		else
			Log("Null param at IsMyIP!");
			
		
		return isMine;
	}
	
	// Get the first non-loopback IPv4 address string of this device
	public static String GetLocalIpAddress()
	{
		// Returns null when no interface has a non-loopback IPv4 address or when enumeration
		// fails.
		try
		{
			for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				for(Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();
					
					if(!inetAddress.isLoopbackAddress())
					{ 
						if(inetAddress.getHostAddress().contains(":"))continue; // Skip IPv6.
						else return inetAddress.getHostAddress();
					}
				}
			}
		}
		catch(SocketException ex)
		{
			Log.e("NetUtility", "SocketExetption : " + ex.toString());
		}
		return null;
	}

	// Returns an array of string representations of the devices IP addresses.
	public static String[] GetIPAddressStrings()
	{
		// Collects IPv4 and IPv6 addresses alike; a SocketException keeps whatever was gathered
		// before it.
		ArrayList<String> ips = new ArrayList<String>(0);
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();

					if (!inetAddress.isLoopbackAddress())
					{
						String strIP = inetAddress.getHostAddress();
						ips.add(strIP);
					}
				}
			}
		}
		catch (SocketException ex)
		{
			Log(ex.getMessage());
		}

		// Returns null rather than an empty array when nothing was found, so callers must check
		// for null.
		if (ips.size() > 0)
		{
			String[] a_ips = new String[ips.size()];
			int i = 0;
			for (String s : ips)
				a_ips[i++] = s;
			return a_ips;
		}
		else
			return null;
	}
	
	// Same as GetIPAddressStrings(), but returns an array of arrays of integers instead.
	public static int[][] GetIPAddressIntegers()
	{
		ArrayList<int[]> ips = new ArrayList<int[]>(0);
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();

					if (!inetAddress.isLoopbackAddress())
					{
						byte[] a_b = inetAddress.getAddress();
						// IPv4 addresses give 4 entries and IPv6 ones 16, so callers must check
						// each array's length.
						int[] a_i = new int[a_b.length];

						// The mask turns a signed byte such as -64 into 192, so each entry lies in
						// 0..255.
						for (int i = 0; i < a_b.length; ++i)
						{
							// Converts signed to unsigned without data loss
							a_i[i] = a_b[i] & 0xff;
						}
						ips.add(a_i);
					}
				}
			}
		}
		catch (SocketException ex)
		{
			Log(ex.getMessage());
		}

		if (ips.size() > 0)
		{
			int[][] a_ips = new int[ips.size()][];
			int i = 0;
			for (int[] s : ips)
				a_ips[i++] = s;
			return a_ips;
		}
		else
			return null;
	}

	// Same as GetIPAddressIntegers(), but returns only the first IP address of this device in 192.168.x.x.
	public static int[] GetLocalIPIntegers()
	{
		try
		{
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
			{
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();)
				{
					InetAddress inetAddress = enumIpAddr.nextElement();

					if (!inetAddress.isLoopbackAddress())
					{
						byte[] a_b = inetAddress.getAddress();
						int[] a_i = new int[a_b.length];
						for (int i = 0; i < a_b.length; ++i)
						{
							// Converts signed to unsigned without data loss
							a_i[i] = a_b[i] & 0xff;
						}
						// Returns the first address, in interface enumeration order, whose first
						// two bytes are 192 and 168; the method returns null when none matches or
						// enumeration fails.
						if (a_i[0] == 192 && a_i[1] == 168)
							return a_i;
					}
				}
			}
		}
		catch (SocketException ex)
		{
			Log(ex.getMessage());
		}
		
		return null;
	}
}
