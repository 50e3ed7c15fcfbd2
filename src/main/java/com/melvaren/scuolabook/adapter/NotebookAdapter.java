/*
 * Lists user profiles as rows with a name and a count on alternating background colours, and
 * reports the tapped profile to a UserListener. Each row's holder is kept as the view tag and
 * rebound on every getView call, so its click handler refers to the profile currently shown.
 */
package com.melvaren.scuolabook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.listener.UserListener;
import com.melvaren.scuolabook.model.Profile;
import com.melvaren.scuolabook.model.ProfileList;

public class NotebookAdapter extends BaseAdapter {
	Context context;
	private UserListener listener;
	ProfileList notebooks;

	public NotebookAdapter(Context context, UserListener listener) {
		this.context = context;
		this.listener = listener;
		// Starts empty, so no rows are shown until notebooks holds profiles.
		notebooks = new ProfileList();
	}

	@Override
	public int getCount() {
		return notebooks.size();
	}

	@Override
	public Profile getItem(int ix) {
		return notebooks.get(ix);
	}

	@Override
	public long getItemId(int ix) {
		return 0;
	}
	
	@Override
	public View getView(int ix, View view, ViewGroup parent) {
		Profile p = getItem(ix);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        NotebookItemHolder holder = null;
        if (view == null) {
        	view = inflater.inflate(R.layout.notebook_item, parent, false);

            holder = new NotebookItemHolder();
            holder.titleView = (TextView) view.findViewById(R.id.title);
            holder.countView = (TextView) view.findViewById(R.id.total_annotations);
            view.setTag(holder);
        } else {
            holder = (NotebookItemHolder) view.getTag();
        }
        
        holder.bind(p);
        // Odd positions use background_view and even ones white: index 1 is tinted and index 2 is
        // white.
        int backgroundId = (ix % 2 != 0) ? R.color.background_view : android.R.color.white;
        view.setBackgroundColor(context.getResources().getColor(backgroundId));
        view.setOnClickListener(holder);
        
        return view;
	}
	
	class NotebookItemHolder implements View.OnClickListener {
		Profile notebook;
		TextView titleView;
		TextView countView;
		
		public void bind(Profile notebook) {
			this.notebook = notebook;
			
			// Only profiles that are not students set the title. A student profile's title is
			// cleared, so a recycled row keeps no other profile's name.
			if (!notebook.isStudent()) {
				titleView.setText(notebook.getName());	
			} else {
				titleView.setText("");
			}
			// The count column shows how many entries the profile's getSchool() holds.
			countView.setText(String.valueOf(notebook.getSchool().size()));
		}
		
		/**
		 * A tap on a row passes its bound profile to the listener.
		 */
		public void onClick(View v) {
			listener.onUserChanged(notebook);
		}
	}
}
