package com.melvaren.scuolabook.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.adapter.CategoryIndexAdapter;
import com.melvaren.scuolabook.model.TaskList;
import com.melvaren.scuolabook.model.Volume;

/**
 * A convenience view that uses a {@link CategoryIndexAdapter} in order
 * to obtain the index for a set of instruments of a book and propagate
 * selection events to its listener.
 */
@SuppressLint("ViewConstructor")
public class InstrumentsView extends LinearLayout 
implements AdapterView.OnItemClickListener {
	
	/**
	 * Listener for {@link InstrumentsView}.
	 */
	public interface InstrumentsViewListener {
		/**
		 * The selection of an item was made.
		 * @param volume The element that was chosen.
		 */
		void onInstrumentSelected(Volume volume);
	}
	
	private CategoryIndexAdapter adapter;
	private InstrumentsViewListener listener;

	/**
	 * @param context The parent context of this view.
	 * @param instruments All the instruments of the book for which the index is shown.
	 */
	public InstrumentsView(Context context, TaskList instruments) {
		// No (Context, AttributeSet) constructor exists, so this view is created only from code.
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.index_list, this);
		final ListView listView = (ListView) findViewById(R.id.content);
		// List positions index into the instruments in the order the adapter holds them.
		adapter = new CategoryIndexAdapter(context, instruments);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The listener must be set before any click, since it is used without a null check.
		Volume volume = adapter.getItem(position);
		listener.onInstrumentSelected(volume);
	}

	/**
	 * Binds a listener to this view.
	 * @param l The listener that wants to get notified of events related to this
	 * view.
	 */
	public void setOnInstrumentsViewListener(InstrumentsViewListener l) {
		this.listener = l;
	}
	
}
