/*
 * Shows the notebooks in a ListView whose adapter receives this view as its UserListener; when a
 * user reported through onUserChanged is a student, the annotations screen is opened.
 */
package com.melvaren.scuolabook.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.activity.AnnotationsActivity;
import com.melvaren.scuolabook.adapter.NotebookAdapter;
import com.melvaren.scuolabook.listener.UserListener;
import com.melvaren.scuolabook.model.Profile;

import roboguice.RoboGuice;

public class NotebooksView extends LinearLayout
implements UserListener {

	private ListView listView;
	private NotebookAdapter adapter;

	public NotebooksView(Context context) {
		super(context);
		RoboGuice.getInjector(context).injectMembers(this);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.notebooks, this, true);
		listView = (ListView) findViewById(R.id.annotations);
		adapter = new NotebookAdapter(context, this);
		listView.setAdapter(adapter);
	}

	@Override
	public void onUserChanged(Profile user) {
		// Users who are not students leave the view unchanged; the intent carries no extras, so
		// AnnotationsActivity gets no user or notebook from it.
		if(user.isStudent()) {
			Intent intent = new Intent(getContext(), AnnotationsActivity.class);
			getContext().startActivity(intent);
		}
	}
}
