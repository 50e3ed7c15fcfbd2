/*
 * Shows a list of media items as rows, each with an icon picked by the item's type name and one
 * line of text. getView inflates a row only when no recycled view is passed, and keeps the row's
 * icon and title views in a tag holder so later calls reuse them without searching again.
 */
package com.melvaren.scuolabook.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.model.MediaItem;

import java.util.List;

public class AssetAdapter extends BaseAdapter {
	private Context context;
	private List<MediaItem> assets;
	private Resources resources;

	public AssetAdapter(Context context, List<MediaItem> assets) {
		this.context = context;
		this.resources = context.getResources();
		this.assets = assets;
	}
	
	/**
	 * Looks up a drawable named "icon_" plus the item's type name in this app's package, so each
	 * type needs a matching drawable; getIdentifier returns 0 when none exists.
	 */
	protected int getIconResId(MediaItem media) {
		String name = "icon_" + media.getTypeName();
		return resources.getIdentifier(name , "drawable", context.getPackageName());
	}

	@Override
	public int getCount() {
		return assets.size();
	}

	@Override
	public MediaItem getItem(int pos) {
		return assets.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int ix, View view, ViewGroup parent) {
        AssetItemHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.asset_item, parent, false);
            holder = new AssetItemHolder();
            holder.icon = (ImageView) view.findViewById(R.id.icon);
            holder.title = (TextView) view.findViewById(R.id.title);
            view.setTag(holder);
        } else {
            holder = (AssetItemHolder) view.getTag();
        }
        MediaItem asset = getItem(ix);
        
        holder.icon.setImageResource(getIconResId(asset));
        // A subtitle, when present, is shown instead of the display title.
        holder.title.setText(asset.hasSubtitle() ? asset.getSubtitle() : asset.getDisplayTitle());
        return view;
	}
	
	private class AssetItemHolder {
		ImageView icon;
		TextView title;
	}

}
