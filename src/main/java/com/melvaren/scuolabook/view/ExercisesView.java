package com.melvaren.scuolabook.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.adapter.TitleIndexAdapter;
import com.melvaren.scuolabook.model.ElementItem;
import com.melvaren.scuolabook.model.Section;
import com.melvaren.scuolabook.model.SectionList;

import java.util.ArrayList;
import java.util.List;

/**
 * A convenience view that uses a {@link TitleIndexAdapter} in order
 * to obtain the index for a set of quiz entries of a book and propagate
 * selection events to its listener.
 */
@SuppressLint("ViewConstructor")
public class ExercisesView extends LinearLayout 
implements AdapterView.OnItemClickListener {
	
	/**
	 * The listener for {@link ExercisesView}.
	 */
	public interface ExercisesViewListener {
		
		/**
		 * The selection of an exercise was made.
		 * @param entry The exercise that was chosen.
		 */
		void onContributionSelected(ElementItem entry);
	}
	
	private TitleIndexAdapter adapter;
	private ExercisesViewListener listener;
	
	/**
	 * @param context The parent context of this view.
	 * @param sections All the sections of the book for which the index is shown.
	 */
	public ExercisesView(Context context, SectionList sections) {
		// Only built from code: there is no (Context, AttributeSet) constructor, so the view
		// cannot be inflated from XML.
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.index_list, this);
		// Quiz entries from every section are joined in section order. A list position maps
		// straight to this combined list, and sections with no quiz entries add nothing.
		List<ElementItem> contributions = new ArrayList<ElementItem>();
		for (Section section : sections) {
			contributions.addAll(section.getQuizEntries());
		}
		final ListView listView = (ListView) findViewById(R.id.content);
		adapter = new TitleIndexAdapter(context, contributions);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Requires setOnExercisesViewListener to have been called before the first click, since
		// the listener is used without a null check.
		ElementItem entry = adapter.getItem(position);
		listener.onContributionSelected(entry);
	}
	
	/**
	 * Binds a listener to this view.
	 * @param l The listener that wants to get notified of events related to this
	 * view.
	 */
	public void setOnExercisesViewListener(ExercisesViewListener l) {
		this.listener = l;
	}
	
}
