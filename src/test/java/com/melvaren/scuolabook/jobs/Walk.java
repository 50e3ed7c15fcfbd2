package com.melvaren.scuolabook.jobs;

import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.activity.MainActivity;
import com.melvaren.scuolabook.auth.ServerFixture;
import com.melvaren.scuolabook.model.BookEntry;

/** Steps of the main screen shared by the book and sync walks. */
final class Walk {

    private Walk() {
    }

    /** Logs in through the login dialog; the library fills with the user's books by itself. */
    static void logIn(MainActivity main, String user, String password) throws InterruptedException {
        ServerFixture.logIn(main, user, password);
        ServerFixture.await("library", () -> row(main, "1001") >= 0);
    }

    /** The library list: the content of the TabHost's current (library) tab. */
    static ListView library(MainActivity main) {
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        return (ListView) tabs.getCurrentView().findViewById(R.id.library_list);
    }

    /** The library row of the book, or -1. */
    static int row(MainActivity main, String ref) {
        ListView books = library(main);
        for (int i = 0; i < books.getAdapter().getCount(); i++) {
            if (((BookEntry) books.getAdapter().getItem(i)).getKey().equals(ref)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the slider menu row with the given title. */
    static void menu(MainActivity main, int title) {
        ListView menu = (ListView) main.findViewById(R.id.menu_list);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View row = menu.getAdapter().getView(i, null, menu);
            if (((TextView) row.findViewById(R.id.menu_slider_item)).getText().toString().equals(main.getString(title))) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no menu row " + main.getString(title));
    }
}
