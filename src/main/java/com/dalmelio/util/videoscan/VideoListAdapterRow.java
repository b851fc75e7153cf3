/*
 * Plain holder for one video's thumbnail, title, folder path and formatted date, read directly by
 * VideoListAdapter; the thumbnail may be null.
 */
package com.dalmelio.util.videoscan;

import android.graphics.drawable.Drawable;

public class VideoListAdapterRow
{
	public Drawable m_Thumbnail = null;
	public String m_Title = null;
	public String m_Path = null;
	public String m_Date = null;
	
	public VideoListAdapterRow(Drawable imgIcon, String strTitle, String strPath, String strDate)
	{
		m_Thumbnail = imgIcon;
		m_Title = strTitle;
		m_Path = strPath;
		m_Date = strDate;
	}
}
