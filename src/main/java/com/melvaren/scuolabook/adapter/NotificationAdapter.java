/*
 * Lists update notices built from ProductInfo objects, each with a description and an action
 * button whose text and effect depend on the notice type. getView binds the notice to a holder
 * stored as the view tag. The holder listens to the button, and on a tap it opens either the store
 * page or the book manager activity for the notice's ref.
 */
package com.melvaren.scuolabook.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.activity.BookManagerActivity;
import com.melvaren.scuolabook.model.ProductInfo;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class NotificationAdapter extends BaseAdapter {
	private Context context;
	private List<ProductInfo> notifications;

	public NotificationAdapter(Context context) {
		this.context = context;
		notifications = new ArrayList<ProductInfo>();
	}

	public void setNotifications(List<ProductInfo> notifications) {
		// Keeps the given list itself, not a copy, and then asks the list view to redraw.
		this.notifications = notifications;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return notifications.size();
	}

	@Override
	public ProductInfo getItem(int ix) {
		return notifications.get(ix);
	}

	@Override
	public long getItemId(int ix) {
		return 0;
	}

	@Override
	public View getView(int ix, View view, ViewGroup parent) {
		ProductInfo notification = getItem(ix);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        NotificationHolder holder = null;
        if (view == null) {
        	view = inflater.inflate(R.layout.notification_item, parent, false);

            holder = new NotificationHolder();
            holder.descriptionView = (TextView) view.findViewById(R.id.description_text_view);
            holder.actionButton = (Button) view.findViewById(R.id.action_button);
            
            view.setTag(holder);
        } else {
            holder = (NotificationHolder) view.getTag();
            holder.notification = notification;
        }
        
        // Rebinding on every call points the button's listener at the notice now in this row.
        holder.bind(notification);
        Resources res = context.getResources();
        // Type 0 is an app update and type 1 a book update; both texts come from string resources.
        if (notification.getType() == 0) {
        	holder.descriptionView.setText(res.getString(R.string.update_scuolabook));
        	holder.actionButton.setText(res.getString(R.string.update_button));
        } else if (notification.getType() == 1) {
        	holder.descriptionView.setText(res.getString(R.string.update_book));
        	holder.actionButton.setText(res.getString(R.string.update_download_manager));
        } else {
        	// Any other type leaves the description and button text as the inflated or recycled
        	// view already had them.
        	return view;
        }
        return view;
	}
	
	class NotificationHolder implements View.OnClickListener {
		ProductInfo notification;
		TextView descriptionView;
		Button actionButton;
		
		public void bind(ProductInfo notification) {
			this.notification = notification;
			actionButton.setOnClickListener(this);
		}
		
		/** Type 0 opens the app's store page, type 1 the download manager of the book in ref. */
		public void onClick(View v) {
			Intent intent;
			if (notification.getType() == 0) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
			} else {
				intent = new Intent(context, BookManagerActivity.class);
				// The book manager receives the book ref and a flag telling it to show its
				// download manager.
				intent.putExtra("book_ref", notification.getRef());
				intent.putExtra("show_download_manager", true);
			}
			context.startActivity(intent);
		}
	}
}
