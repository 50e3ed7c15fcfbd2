/*
 * Lists contributions in one section per block, each headed by the block title in upper case,
 * through a SectionedAdapter whose headers use the index_header layout. Each section's rows come
 * from an IconIndexAdapter over that block's non-quiz entries. A tap resolves the row to an
 * ElementItem, logs it and passes it to the listener.
 */
package com.melvaren.scuolabook.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.adapter.IconIndexAdapter;
import com.melvaren.scuolabook.adapter.SectionedAdapter;
import com.melvaren.scuolabook.model.ElementItem;
import com.melvaren.scuolabook.model.Section;
import com.melvaren.scuolabook.model.SectionList;

/**
 * List of contributions.
 * <p/>
 * Displays the contributions grouped in one section per block.
 */
public class ContributionsView extends LinearLayout implements AdapterView.OnItemClickListener {
    private static final String TAG = ContributionsView.class.getSimpleName();

    private OnContributionSelectedListener listener;
    SectionedAdapter adapter;

    /**
     * Constructor.
     *
     * @param context  context.
     * @param blocks   blocks whose contributions are listed.
     */
    public ContributionsView(Context context, SectionList blocks) {
        super(context);

        getLayoutInflater().inflate(R.layout.index_list, this);
        adapter = new SectionedAdapter(getContext(), R.layout.index_header);
        for (Section contributionSection : blocks) {
            // This local name hides the field, so the field is reached through this.adapter on the
            // next line.
            final IconIndexAdapter adapter = new IconIndexAdapter(getContext(), contributionSection.getNonQuizEntries());
            this.adapter.addSection(contributionSection.getTitle().toUpperCase(), adapter);
        }

        final ListView listView = (ListView)findViewById(R.id.content);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private LayoutInflater getLayoutInflater() {
        return (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The position counts across the whole sectioned list, so the item is read from the
        // SectionedAdapter that the ListView uses.
        final ElementItem ci = (ElementItem)adapter.getItem(position);
        Log.d(TAG, "Click: " + ci.getLabel() + " " + ci.getPosition());
        // No null check, so setOnContributionsViewListener must run before the list can be tapped.
        listener.onContributionSelected(ci);
    }

    /**
     * Listener for a contribution being selected.
     */
    public interface OnContributionSelectedListener {
        void onContributionSelected(ElementItem ci);
    }

    public void setOnContributionsViewListener(OnContributionSelectedListener listener) {
        this.listener = listener;
    }
}
