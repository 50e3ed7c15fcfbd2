/*
 * Shows chapters as multimedia icon views, with at most one selected position highlighted and a
 * display mode passed to each view.
 */
package com.melvaren.scuolabook.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melvaren.scuolabook.model.Chapter;
import com.melvaren.scuolabook.view.MultimediaIconView;

import java.util.ArrayList;
import java.util.List;

public class MultimediaAdapter extends BaseAdapter {
	private Context context;
	private List<Chapter> items;
	/**
	 * -1 means no item is selected.
	 */
	private int selectedPosition = -1;
	private int mode;

	public MultimediaAdapter(Context context, int mode) {
		this.context = context;
		items = new ArrayList<Chapter>();
		this.mode = mode;
	}
	
	/**
	 * Toggling the selected position clears it, and any other position selects it: with 2
	 * selected, toggleSelection(2) gives -1 and toggleSelection(5) gives 5.
	 */
	public void toggleSelection(int position) {
		if (selectedPosition == -1 || selectedPosition != position) {
			selectedPosition = position;
		} else {
			selectedPosition = -1;
		}
		notifyDataSetChanged();
	}
	
	public void setItems(List<Chapter> items) {
		// Copies the items into a new list, so later changes to the caller's list do not reach
		// this adapter.
		this.items = new ArrayList<Chapter>();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Chapter getItem(int ix) {
		return items.get(ix);
	}

	@Override
	public long getItemId(int ix) {
		return ix;
	}

	@Override
	public View getView(int ix, View view, ViewGroup parent) {
		Chapter chapter = getItem(ix);
		
		// Builds a new view on every call and ignores the recycled one.
		return new MultimediaIconView(context, parent, chapter, selectedPosition == ix, mode);
	}
}
