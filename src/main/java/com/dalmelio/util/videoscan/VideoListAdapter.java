/*
 * Feeds an AdapterView from a caller-owned list of VideoListAdapterRow, inflating the given layout
 * for each row and filling its thumbnail, path, title and date views. The list is kept by
 * reference, so getCount always reads its current size. getView reads the row at the given
 * position, while getItem and getItemId both return the position itself.
 */
package com.dalmelio.util.videoscan;

import android.content.Context;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmelio.app.videoshair.R;

import java.util.ArrayList;

public class VideoListAdapter extends BaseAdapter
{
	private Context m_Context = null;

	private ArrayList<VideoListAdapterRow> m_ItemList = null;
	private int m_LayoutID = 0;

	public VideoListAdapter(Context context, int layoutID, ArrayList<VideoListAdapterRow> list)
	{
		m_Context = context;
		m_LayoutID = layoutID;
		m_ItemList = list;
	}

	/**
	 * getView()에서는 현재의 View data에 따라 화면배치가 된다.
	 * 레이아웃의 항목에 대해 각각의 내용들을 배치한다.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		VideoListAdapterRow customRow = m_ItemList.get(position);
		LayoutInflater inflate = LayoutInflater.from(m_Context);

		// Inflates a fresh view on every call and ignores convertView; attachToRoot is false so
		// the parent can add the view itself.
		View customView = inflate.inflate(m_LayoutID, parent, false);
		ImageView imgIcon = (ImageView)customView.findViewById(R.id.thumb_nail);
		TextView textPath = (TextView)customView.findViewById(R.id.file_path);
		TextView textTitle = (TextView)customView.findViewById(R.id.file_title);
		TextView textDate = (TextView)customView.findViewById(R.id.file_date);
		
		textPath.setText(customRow.m_Path);
		textTitle.setText(customRow.m_Title);
		textDate.setText(customRow.m_Date);
		
		// Rows without a thumbnail keep whatever background the layout gives the image view.
		if(customRow.m_Thumbnail != null)
			imgIcon.setBackgroundDrawable(customRow.m_Thumbnail);

		return customView;
	}
	
	public void Resize(ImageView iv)
	{
		Matrix mx = new Matrix();
        mx.setScale(1.0F, 1.0F);
        // Shifts the image 10 pixels right at unscaled size; the MATRIX scale type is needed for
        // the image matrix to take effect.
        mx.preTranslate(10.0F, 0.0F);
        iv.setImageMatrix(mx);
        iv.setScaleType(ImageView.ScaleType.MATRIX);
        iv.postInvalidate();
	}

	public int getCount()
	{
		return m_ItemList.size();
	}

	public Object getItem(int index)
	{
		return index;
	}

	public long getItemId(int index)
	{
		return index;
	}
}
