/*
 * Attaches a recording listener to a SearchView on a bare Robolectric activity, sets text on child
 * 0, then clicks child 1. It expects the text change alone to report a search, the click to report
 * a clear, and the field to end empty.
 */
package com.melvaren.scuolabook.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Job 14: the notebook's search field reports each search and its clearing.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchViewTest {

    @Test
    public void typingSearchesAndClearingClears() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SearchView search = new SearchView(activity);
        final List<String> events = new ArrayList<String>();
        search.setOnSearchViewListener(new SearchView.OnSearchListener() {
            @Override
            public void onSearch(String text) {
                events.add("search:" + text);
            }

            @Override
            public void onClear() {
                events.add("clear");
            }
        });

        // Child 0 must be the EditText and child 1 the clear control; the cast fails if the layout
        // order changes.
        EditText field = (EditText) search.getChildAt(0);
        field.setText("verbi");
        search.getChildAt(1).performClick();

        assertEquals("search:verbi", events.get(0));
        assertEquals("clear", events.get(1));
        assertEquals("", field.getText().toString());
    }
}
