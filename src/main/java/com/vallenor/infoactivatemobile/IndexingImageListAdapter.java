/*
 * Supplies list rows that each show one image file: the adapter keeps a vector of file names, and
 * getView wraps a new ImageDrawView for the file at a position inside a RelativeLayout row.
 */
package com.vallenor.infoactivatemobile;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import java.util.Vector;

public class IndexingImageListAdapter extends BaseAdapter
{
	private Vector<String> mListItems = new Vector<String>();

	public void setListItems(Vector<String> list)
	{
		// Keeps the caller's vector itself, so later addItem and clearItems calls change that same
		// vector.
		mListItems = list;
	}

	public void addItem(String fileName)
	{
		mListItems.add(fileName);
	}
	
	public void clearItems()
	{
		mListItems.clear();
	}
	
	/**
	 * Unlike getItem, an out-of-range position here makes Vector.get throw rather than return
	 * null.
	 */
	public String getItemData(int position)
	{
		return mListItems.get(position);
	}

	@Override
	public int getCount() {		
		return mListItems.size();
	}

	@Override
	public Object getItem(int position) {	
		if (position < mListItems.size())
			return mListItems.get(position);
		return null;
	}

	@Override
	public long getItemId(int position) {
		if (position < mListItems.size())
			return position;
		return 0;	
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;

		RelativeLayout rl = null;
		
		if (position >=0 && position < mListItems.size())
		{
			// reuse the row layout if possible
			if (convertView==null || convertView.getClass() != RelativeLayout.class) {
				rl = new RelativeLayout(parent.getContext());
			}
			else {
				// Only a view whose class is exactly RelativeLayout is reused, and its old image
				// view is removed before the new one goes in.
				rl = (RelativeLayout) convertView;
				rl.removeAllViews();
			}
	
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
			rl.setLayoutParams(params);

			ImageDrawView idv = new ImageDrawView(parent.getContext(), null);
			idv.setLayoutParams(params);

			String current = mListItems.get(position);

			idv.setFileName(current);
			rl.addView(idv);
			
			v = rl;
		}
		
		// Stays null for a position outside the list.
		return v;
	}
}
