package com.dalmelio.util.videoscan;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Fills either a flat list or a folder-grouped map, depending on the constructor; when the list is
 * set it is used and the map is ignored.
 */
public class VideoScan implements Runnable
{

	/**
	 * Bound to the constructing thread's Looper, so the completion callback runs there; construct
	 * it on a thread that has one.
	 */
	private Handler m_Handler = new Handler();
	private OnScanCompleteListener m_CompleteListener = null;
	private final String[] PROJECTION = new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DATE_MODIFIED };

	private ArrayList<VideoListAdapterRow> m_ItemList = null;
	private HashMap<Integer, ArrayList<VideoListAdapterRow>> m_ItemHashMap = null;
	
	public VideoScan(OnScanCompleteListener callback, ArrayList<VideoListAdapterRow> itemList)
	{
		m_CompleteListener = callback;
		m_ItemList = itemList;
	}
	
	public VideoScan(OnScanCompleteListener callback, HashMap<Integer, ArrayList<VideoListAdapterRow>> itemHashMap)
	{
		m_CompleteListener = callback;
		m_ItemHashMap = itemHashMap;
	}
	/**
	 * 썸네일과 함께 사용할 비디오파일 목록을 만들기 위해,
	 * 내.외부 메모리에서 비디오 파일 정보를 읽어
	 * 리스트 또는 폴더 번호를 key로 하는
	 * HashMap 데이터 구조에 저장한다.
	 */
	public void run()
	{
		/**
		 * SD카드와 내부 메모리에 저장된 비디오를 찾아서 목록에 저장한다.
		 */
		getVideoFromMemory((Context) m_CompleteListener);
	}

	private void getVideoFromMemory(Context context)
	{
		ContentResolver cr = context.getContentResolver();

		// 데이터를 Content Provider를 통해 로딩한다.
		Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, null, null, null);
		// External storage is scanned first, then internal, into the same target.
		if(m_ItemList != null) findItems(cr, cursor, m_ItemList);
		else findItems(cr, cursor, m_ItemHashMap);
		if(cursor != null) cursor.close();
		
		cursor = cr.query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, PROJECTION, null, null, null);
		if(m_ItemList != null) findItems(cr, cursor, m_ItemList);
		else findItems(cr, cursor, m_ItemHashMap);
		if(cursor != null) cursor.close();		

		// The count is the number of rows for the list but the number of folder groups for the
		// map.
		m_Handler.post(new Runnable()
		{
			public void run()
			{
				if(m_ItemList != null) m_CompleteListener.onScanComplete(m_ItemList.size());
				else m_CompleteListener.onScanComplete(m_ItemHashMap.size());
			}
		});
	}
	
	/**
	 * Groups consecutive rows of the same folder under keys 0, 1, 2..., the internal volume's after
	 * the external one's; no sort order is requested, so a folder that reappears later gets a new
	 * key.
	 */
	private void findItems(ContentResolver cr, Cursor cursor, HashMap<Integer, ArrayList<VideoListAdapterRow>> itemHashMap)
	{
		// 파일 폴더명 분류를 위한 파일폴더 비교용 변수
		String prePath = null;
		
		// 폴더 명이 바뀐 수를 카운트해서 key값으로 사용하려고 한다.
		// Keys go on after the groups already in the map, so that a second volume does not
		// overwrite the first one's.
		int folderCount = (itemHashMap != null) ? itemHashMap.size() : 0;
		
		/**
		 * 폴더 파일 비교 전 한 폴더의 파일들을 임시로 담아두고 있을 list */
		ArrayList<VideoListAdapterRow> arrayList = new ArrayList<VideoListAdapterRow>();
		while (cursor != null && cursor.moveToNext())
		{
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
			String strPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
			// Title is the last path segment: "/sdcard/DCIM/a.mp4" gives title "a.mp4" and path
			// "/sdcard/DCIM/".
			String strTitle = strPath.split("/")[strPath.split("/").length-1];
			strPath = strPath.substring(0, strPath.lastIndexOf(strTitle));
			// 비디오 썸네일 get
			Bitmap image = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
			long lDate = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
			String strDate = convertDateString(lDate);

			Drawable thumb = null;
			if (image != null) thumb = new BitmapDrawable(image);

			// 폴더명이 바뀌었다면, 
			if(strPath.equals(prePath) == false)
			{
				prePath = strPath;
				// A folder change flushes only a non-empty group, so the first row never produces
				// an empty entry.
				if(arrayList.size() > 0)
				{
					if(itemHashMap != null)
						itemHashMap.put(folderCount, arrayList);
					folderCount += 1;
					arrayList = new ArrayList<VideoListAdapterRow>();
				}
			}				
			arrayList.add(new VideoListAdapterRow(thumb, strTitle, strPath, strDate));
		}
		// The last group is never flushed inside the loop, so it is stored here.
		if(arrayList.size() > 0)
			if(itemHashMap != null)
				itemHashMap.put(folderCount, arrayList);
	}
	
	private void findItems(ContentResolver cr, Cursor cursor, ArrayList<VideoListAdapterRow> itemList)
	{
		while (cursor != null && cursor.moveToNext())
		{
			int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
			String strPath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
			String strTitle = strPath.split("/")[strPath.split("/").length-1];
			strPath = strPath.substring(0, strPath.lastIndexOf(strTitle));
			// 비디오 썸네일 get
			Bitmap image = MediaStore.Video.Thumbnails.getThumbnail(cr, id, MediaStore.Video.Thumbnails.MINI_KIND, null);
			long lDate = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DATE_MODIFIED));
			String strDate = convertDateString(lDate);

			Drawable thumb = null;
			if (image != null) thumb = new BitmapDrawable(image);

			if(itemList != null)
				itemList.add(new VideoListAdapterRow(thumb, strTitle, strPath, strDate));
		}
	}
	
	/**
	 * DATE_MODIFIED is in seconds, hence the multiplication by 1000; minutes have two digits, and
	 * 12:00 on is 오후.
	 */
	private String convertDateString(long lDate)
	{
		String strDate;
		Date date = new Date(lDate*1000);
		
		if(date.getHours() >= 12) strDate = "오후";
		else strDate = "오전";
		
		strDate = "" + (date.getYear()+1900) + "." +
				(date.getMonth() + 1) + "." +
				date.getDate() + ". " +
				strDate + " " +
				date.getHours() + ":" + 
				(date.getMinutes() < 10 ? "0" : "") + date.getMinutes();

		return strDate;
	}
}
