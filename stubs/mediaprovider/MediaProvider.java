package mediaprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Stand-in for the device's media provider (authority "media"), which Robolectric does not have.
 * It keeps the rows inserted through MediaStore.Video.Media.EXTERNAL_CONTENT_URI and
 * INTERNAL_CONTENT_URI, each volume apart, gives each row an _ID, and answers query() with the
 * columns asked for. It makes no thumbnails. A test registers it with
 * Robolectric.setupContentProvider(MediaProvider.class, "media").
 */
public class MediaProvider extends ContentProvider
{
	// Rows by volume: the first path segment, "external" or "internal"
	private final HashMap<String, ArrayList<ContentValues>> m_Volumes = new HashMap<String, ArrayList<ContentValues>>();
	private long m_NextId = 1;

	@Override
	public boolean onCreate()
	{
		return true;
	}

	private ArrayList<ContentValues> Volume(Uri uri)
	{
		String volume = uri.getPathSegments().get(0);
		if (!m_Volumes.containsKey(volume))
			m_Volumes.put(volume, new ArrayList<ContentValues>());
		return m_Volumes.get(volume);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		ContentValues row = new ContentValues(values);
		long id = m_NextId++;
		row.put(MediaStore.Video.Media._ID, id);
		Volume(uri).add(row);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		MatrixCursor cursor = new MatrixCursor(projection);
		for (ContentValues row : Volume(uri))
		{
			Object[] columns = new Object[projection.length];
			for (int i = 0; i < projection.length; i++)
				columns[i] = row.get(projection[i]);
			cursor.addRow(columns);
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
