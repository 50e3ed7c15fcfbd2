/*
 * Fills the slide-out menu from the menu_slider_titles string array and turns taps into calls on a
 * MenuSliderListener, which is the context itself. Rows are recognized by comparing their label
 * text with string resources, both when drawing and when clicked. The auto-synchronize flag lives
 * in this adapter: its row shows the flag through a checkbox, and a tap flips it and reports the
 * new value.
 */
package com.melvaren.scuolabook.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.listener.MenuSliderListener;
import com.melvaren.scuolabook.storage.ViewUtils;

public class MenuSliderAdapter extends BaseAdapter {
	private Context context;
	protected final MenuSliderListener listener;
	private boolean autoSynchronize;
	/**
	 * Read once in the constructor; the row count and each row's text come from this array.
	 */
	private String[] titles;

	public MenuSliderAdapter(Context context, boolean autoSynchronize) {
		this.context = context;
		// The context must implement MenuSliderListener. If it does not, the constructor throws
		// ClassCastException.
		listener = (MenuSliderListener) context;
		this.autoSynchronize = autoSynchronize;
		titles = context.getResources().getStringArray(R.array.menu_slider_titles);
	}

	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public String getItem(int pos) {
		return titles[pos];
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int ix, View view, ViewGroup parent) {
		String title = getItem(ix);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        MenuItemHolder holder = null;
        if (view == null) {
        	view = inflater.inflate(R.layout.slider_menu_item, parent, false);

            holder = new MenuItemHolder();
            holder.label = (TextView) view.findViewById(R.id.menu_slider_item);
            holder.toggle = (CheckBox) view.findViewById(R.id.toggle_button);
            view.setTag(holder);
        } else {
            holder = (MenuItemHolder) view.getTag();
        }
        
        Resources res = context.getResources();
        // Reset to the default look on every call, because a recycled view may come from the
        // auto-synchronize or version row.
        holder.toggle.setVisibility(View.GONE);
        holder.label.setTextColor(res.getColor(R.color.slider_menu_text));
        holder.label.setText(title);
        
        if (title.equals(res.getString(R.string.auto_syncronize_item_menu))) {
        	holder.toggle.setVisibility(View.VISIBLE);
        	holder.toggle.setChecked(autoSynchronize);
        	// The checkbox only displays the state; with its clickability off, the tap is handled
        	// by the row's listener, where onClick flips the value.
        	holder.toggle.setClickable(false);
        } else if (title.equals(res.getString(R.string.version_item_menu))) {
        	// The version string resource also serves as a format pattern that receives the app
        	// version.
        	title = String.format(res.getString(R.string.version_item_menu), ViewUtils.getAppVersion());
        	holder.label.setText(title);
        	holder.label.setTextColor(res.getColor(R.color.slider_menu_version_text));
        }
        
        view.setOnClickListener(holder);
		return view;
	}
	
	class MenuItemHolder implements View.OnClickListener {
		CheckBox toggle;
		TextView label;
		
		@Override
		public void onClick(View v) {
			Resources res = context.getResources();
			
			// Matches on the label as currently shown; the checks are separate ifs, so each string
			// equal to the label fires its own callback.
			String title = label.getText().toString();
			if (title.equals(res.getString(R.string.auto_syncronize_item_menu))) {
				// Flips the shared flag first, so the checkbox and the listener both get the new
				// value, and getView reads it on the next redraw.
				autoSynchronize = !autoSynchronize;
	        	toggle.setChecked(autoSynchronize);
				listener.onClickAutoSynchronize(autoSynchronize);
			}
			if (title.equals(res.getString(R.string.guide_item_menu))) {
				listener.onClickGuide();
			}
			if (title.equals(res.getString(R.string.offer_item_menu))) {
				listener.onClickOfferBook();
			}
			if (title.equals(res.getString(R.string.report_problem_item_menu))) {
				listener.onClickReportProblem();
			}
			if (title.equals(res.getString(R.string.import_book_item_menu))) {
				listener.onClickImportBook();
			}
			if (title.equals(res.getString(R.string.logout_item_menu))) {
				listener.onClickLogout();
			}
		}
	}
}
