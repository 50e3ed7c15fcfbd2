package com.melvaren.scuolabook.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.adapter.SummaryIndexAdapter;
import com.melvaren.scuolabook.model.Comment;
import com.melvaren.scuolabook.model.IdNameMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table of contents of a book (the summary tab).
 * <p/>
 * Clicking an entry notifies the listener.
 */
@SuppressLint("ViewConstructor")
public class SummaryView extends LinearLayout implements AdapterView.OnItemClickListener {
    private OnSummaryListener listener;
    private SummaryIndexAdapter adapter;

    /**
     * Constructor. The tab is built before the book's content may be known, so a null list
     * shows no entries, and without a page map the plain page numbers are shown.
     *
     * @param context  context.
     * @param comments entries of the table of contents.
     * @param pageMap  page mapping.
     */
    public SummaryView(Context context, List<Comment> comments, IdNameMap pageMap) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.index_list, this);

        List<Comment> entries = comments != null ? comments : new ArrayList<Comment>();
        final ListView listView = (ListView) findViewById(R.id.content);
        adapter = new SummaryIndexAdapter(context, entries, pageMap != null ? pageMap : pageNumbers(entries));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private static IdNameMap pageNumbers(List<Comment> entries) {
        Map<Integer, String> pages = new HashMap<Integer, String>();
        for (Comment entry : entries) {
            pages.put(entry.getPage(), String.valueOf(entry.getPage()));
        }
        return new IdNameMap(pages);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The listener must be set with setOnSummaryViewListener before any item is clicked.
        listener.onItemSelected(adapter.getItem(position));
    }

    /**
     * Listener for an entry of the table of contents being selected.
     */
    public interface OnSummaryListener {
        void onItemSelected(Comment item);
    }

    public void setOnSummaryViewListener(OnSummaryListener listener) {
        this.listener = listener;
    }
}
