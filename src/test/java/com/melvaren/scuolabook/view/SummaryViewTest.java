/*
 * Builds a SummaryView from two Comment entries and a page-label map, checks the row the adapter
 * makes for the first entry and simulates a pick. It then checks the tab built with no entries and
 * the tab built with no labels.
 */
package com.melvaren.scuolabook.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.model.Comment;
import com.melvaren.scuolabook.model.IdNameMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Job 11: the summary tab lists the table of contents with page labels; picking an entry
 * reports it, so its page opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SummaryViewTest {

    @Test
    public void listsEntriesAndReportsThePickedOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The first Comment argument, 3 or 9, is the key looked up in the labels below, and it is
        // the text shown in the page column when no label map is given.
        List<Comment> entries = Arrays.asList(new Comment(3, "Introduzione", 0), new Comment(9, "Capitolo 1", 1));
        Map<Integer, String> labels = new HashMap<Integer, String>();
        labels.put(3, "III");
        labels.put(9, "1");
        SummaryView summary = new SummaryView(activity, entries, new IdNameMap(labels));
        final List<Comment> picked = new ArrayList<Comment>();
        summary.setOnSummaryViewListener(new SummaryView.OnSummaryListener() {
            @Override
            public void onItemSelected(Comment item) {
                picked.add(item);
            }
        });

        ListView list = (ListView) summary.findViewById(R.id.content);
        assertEquals(2, list.getAdapter().getCount());
        // A null convertView makes the adapter inflate a new row for entry 0.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Introduzione", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("III", ((TextView) row.findViewById(R.id.page)).getText().toString());

        // Row 0's view is passed with position 1, yet the pick must be entry 1 itself
        // (assertSame), so the position decides which entry is reported.
        list.performItemClick(row, 1, 0);
        assertSame(entries.get(1), picked.get(0));

        // The tab is built before the book's contents are known: no entries and no page labels.
        SummaryView empty = new SummaryView(activity, null, null);
        // Null entries must give an empty list rather than an exception.
        assertEquals(0, ((ListView) empty.findViewById(R.id.content)).getAdapter().getCount());
        SummaryView unlabelled = new SummaryView(activity, entries, null);
        ListView unlabelledList = (ListView) unlabelled.findViewById(R.id.content);
        // Entry 1 without a label map: its page column shows 9, its raw number.
        View unlabelledRow = unlabelledList.getAdapter().getView(1, null, unlabelledList);
        assertEquals("9", ((TextView) unlabelledRow.findViewById(R.id.page)).getText().toString());
    }
}
