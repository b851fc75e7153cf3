/*
 * Callback that a video scan invokes with the count of items or folder groups it found.
 */
package com.dalmelio.util.videoscan;

public interface OnScanCompleteListener
{
	public void onScanComplete(int nCount);
}
