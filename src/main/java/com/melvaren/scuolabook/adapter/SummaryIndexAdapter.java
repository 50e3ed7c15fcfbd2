/*
 * Shows index entries as rows with an indent, a title and a page label. The indent grows with each
 * entry's level, and the page text comes from an IdNameMap lookup.
 */
package com.melvaren.scuolabook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.model.Comment;
import com.melvaren.scuolabook.model.IdNameMap;

import java.util.List;

public class SummaryIndexAdapter extends BaseAdapter {
	Context context;
	List<Comment> entries;
	/**
	 * Turns an entry's page value into the text shown in the page column.
	 */
	IdNameMap formatter;

	public SummaryIndexAdapter(Context context, List<Comment> entries, IdNameMap formatter) {
		this.context = context;
		this.entries = entries;
		this.formatter = formatter;
	}
	
	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Comment getItem(int ix) {
		return entries.get(ix);
	}

	@Override
	public long getItemId(int ix) {
		return 0;
	}

	@Override
	public View getView(int ix, View view, ViewGroup parent) {
		Comment entry = getItem(ix);
		LayoutInflater inflater = LayoutInflater.from(context);

        IndexItemHolder holder = null;
        if (view == null) {
        	view = inflater.inflate(R.layout.index_item, parent, false);

            holder = new IndexItemHolder();
            holder.indentView = view.findViewById(R.id.level);
            holder.titleView = (TextView) view.findViewById(R.id.title);
            holder.pageView = (TextView) view.findViewById(R.id.page);
            
            view.setTag(holder);
        } else {
            holder = (IndexItemHolder) view.getTag();
        }
        
        // The level view's layout params are cast to LinearLayout's, so its parent in index_item
        // must be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.indentView.getLayoutParams();
        // The width is set in pixels at 5 per level: position 0 gives no indent and position 3
        // gives 15.
        params.width = entry.getPosition() * 5;
        holder.indentView.setLayoutParams(params);
        
        holder.titleView.setText(entry.getText());
        holder.pageView.setText(formatter.findName(entry.getPage()));
        return view;
	}
	
	class IndexItemHolder {
		View indentView;
		TextView titleView;
		TextView pageView;
	}
}
