/*
 * Lists a book's bookmarks in a ListView backed by an IndexAdapter built from the bookmarks and
 * page map given to the constructor. A tap looks up the bookmark at the tapped position and passes
 * it to the listener set with setOnBookmarksViewListener.
 */
package com.melvaren.scuolabook.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.adapter.IndexAdapter;
import com.melvaren.scuolabook.model.Bookmark;
import com.melvaren.scuolabook.model.IdNameMap;

import java.util.List;

/**
 * List of bookmarks.
 * <p/>
 * Clicking a bookmark notifies the listener.
 */
@SuppressLint("ViewConstructor")
public class BookmarksView extends LinearLayout implements AdapterView.OnItemClickListener {
    private OnBookmarkSelectedListener listener;
    private IndexAdapter adapter;

    /**
     * Constructor.
     *
     * @param context   context.
     * @param bookmarks bookmarks.
     * @param pageMap   page mapping.
     */
    public BookmarksView(Context context, List<Bookmark> bookmarks, IdNameMap pageMap) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.index_list, this);

        final ListView listView = (ListView) findViewById(R.id.content);
        adapter = new IndexAdapter(context, bookmarks, pageMap);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

        final Bookmark bookmark = adapter.getItem(position);
        // No null check, so the listener must be set before the list can be tapped.
        listener.onBookmarkSelected(bookmark);
    }

    /**
     * Listener for a bookmark being selected.
     */
    public interface OnBookmarkSelectedListener {
        void onBookmarkSelected(Bookmark bookmark);
    }

    public void setOnBookmarksViewListener(OnBookmarkSelectedListener listener) {
        this.listener = listener;
    }
}
