/*
 * Lists the notes grouped by date or by book, with a search filter and a count. The chosen order
 * is an index kept in the injected store, so it survives this screen. onResume rebuilds both
 * adapters, resets the query and redraws. refreshList then uses the stored index to pick both the
 * query and the adapter. With a "book_title" extra the book header is shown, notes open for a
 * result, and any returning result closes this list too.
 */
package com.melvaren.scuolabook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.adapter.AnnotationDateAdapter;
import com.melvaren.scuolabook.adapter.AnnotationSubjectAdapter;
import com.melvaren.scuolabook.adapter.SectionedAdapter;
import com.melvaren.scuolabook.auth.BookLookup;
import com.melvaren.scuolabook.auth.BookLibrary;
import com.melvaren.scuolabook.listener.ControlListener;
import com.melvaren.scuolabook.listener.ItemSelectListener;
import com.melvaren.scuolabook.model.DirectionMap;
import com.melvaren.scuolabook.model.ScoreEntry;
import com.melvaren.scuolabook.model.SectionMap;
import com.melvaren.scuolabook.view.AnnotationHeaderView;
import com.melvaren.scuolabook.view.SearchView;

import java.util.Locale;

public class AnnotationsActivity extends BaseActivity implements
		ItemSelectListener, View.OnClickListener, ControlListener, SearchView.OnSearchListener {
	private boolean searchActive = false;
	/**
	 * Current search text, passed to both store queries; reset to empty on each resume and on
	 * clear.
	 */
	private String searchQuery;

	@Inject
	private BookLibrary annotationRepository;
	private ListView listView;
	@Inject
	private BookLookup annotationStore;
	private AnnotationDateAdapter dateAdapter;
	private AnnotationSubjectAdapter bookAdapter;
	private View orderByDate;
	private View orderByBook;
	private View bookHeader;
	private AnnotationHeaderView header;
	private SearchView searchView;
	private TextView countText;

	private void setupOrderButtons() {
		TextView title;
		title = (TextView) orderByDate.findViewById(R.id.title);
		title.setText(getResources().getString(R.string.order_by_date));
		title = (TextView) orderByBook.findViewById(R.id.title);
		title.setText(getResources().getString(R.string.order_by_book));

		// Index 0 means date order and any other value means book order; the same test picks the
		// adapter in refreshList.
		View view = annotationStore.getSelectedIndex() == 0 ? orderByDate : orderByBook;
		view.setSelected(true);

		orderByDate.setOnClickListener(this);
		orderByBook.setOnClickListener(this);
	}

	private void refreshList() {
		SectionedAdapter adapter;
		if (annotationStore.getSelectedIndex() == 0) {
			DirectionMap items = annotationStore.findMetadata(searchQuery);
			dateAdapter.update(this, items, searchQuery);
			listView.setAdapter(dateAdapter);
			adapter = dateAdapter;
		} else {
			SectionMap items = annotationStore.findEntry(searchQuery);
			bookAdapter.update(this, items, searchQuery);
			listView.setAdapter(bookAdapter);
			adapter = bookAdapter;
		}

		// Shows the active adapter's inner count, e.g. 5 becomes "5 " followed by the resource
		// label.
		countText.setText(formatCount(adapter.getInnerCount()));
	}

	private String formatCount(int value) {
		String label = getResources().getString(R.string.annotations);
		// Locale.US keeps the digits ASCII whatever the device locale.
		return String.format(Locale.US, "%d %s", value, label);
	}

	@Override
	public void onItemSelected(ScoreEntry item) {
		Intent intent = new Intent(this, AnnotationActivity.class);
		intent.putExtra("annotation_id", item.getId());

		if (bookHeader.getVisibility() == View.VISIBLE) {
			intent.putExtra("book_title", getIntent().getStringExtra("book_title"));
			// Opened for a result so onActivityResult closes this list when the editor returns;
			// the editor opens a new list itself when its book header is visible.
			startActivityForResult(intent, 0);
		} else {
			startActivity(intent);
		}
	}

	@Override
	public void onSearch(String text) {
		searchQuery = text;
		refreshList();
	}

	@Override
	public void onGalleryClick() {

	}

	@Override
	public void onClose() {
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any result, whatever its request or result code, closes the list.
		finish();
	}

	@Override
	public void onClick(View view) {
		if (view.equals(orderByDate)) {
			orderByDate.setSelected(true);
			orderByBook.setSelected(false);
			annotationStore.setSelectedIndex(0);
		} else if (view.equals(orderByBook)) {
			orderByBook.setSelected(true);
			orderByDate.setSelected(false);
			annotationStore.setSelectedIndex(1);
		} else if (bookHeader.equals(view)) {
			finish();
		}

		// Runs after every click, including the book-header click that has already called finish.
		refreshList();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.annotations);

		header = (AnnotationHeaderView) findViewById(R.id.header);

		searchView = (SearchView) findViewById(R.id.search);
		listView = (ListView) findViewById(R.id.annotations);
		orderByDate = findViewById(R.id.order_by_date);
		orderByBook = findViewById(R.id.order_by_book);
		countText = (TextView) findViewById(R.id.number);
		bookHeader = findViewById(R.id.book_header);

		// Without a book title the header stays in its layout state and gets no click listener.
		if (getIntent() != null && getIntent().hasExtra("book_title")) {
			TextView title = (TextView) bookHeader.findViewById(R.id.book_title);
			title.setText(getIntent().getStringExtra("book_title"));

			bookHeader.setVisibility(View.VISIBLE);
			bookHeader.setOnClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		header.setup(getResources().getString(R.string.my_notebook), false, this);

		searchView.setOnSearchViewListener(this);
		// Reset on every resume, so a search does not carry over after leaving the screen.
		searchQuery = "";

		// Rebuilt on each resume so changes made in the editor show up when returning.
		dateAdapter = new AnnotationDateAdapter(this, annotationRepository);
		bookAdapter = new AnnotationSubjectAdapter(this, annotationRepository);

		// Reads the stored index, so the last chosen order is restored and its button marked as
		// selected.
		setupOrderButtons();
		refreshList();
	}

	@Override
	public void onAddClick() {
		Intent intent = new Intent(this, AnnotationActivity.class);

		if (bookHeader.getVisibility() == View.VISIBLE) {
			intent.putExtra("book_title", getIntent().getStringExtra("book_title"));
			startActivityForResult(intent, 0);
		} else {
			startActivity(intent);
		}
	}

	@Override
	public void onClear() {
		searchQuery = "";
		refreshList();
	}

	@Override
	public void onDelete() {

	}
}
