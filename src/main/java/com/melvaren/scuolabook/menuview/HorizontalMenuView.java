/*
 * Three-tab top menu for library, notebooks and messages built on a TabHost, with this view acting
 * as the factory for each tab's content. The library tab holds a LibraryView whose listeners and
 * sync are driven from outside through startLibrary, refreshLibrary and stopLibrary. These calls
 * do nothing until that view has been created. The notebooks tab is never kept selected. Choosing
 * it either asks the LoginListener to open login, when AccountSession has no account, or starts
 * AnnotationsActivity, and then switches back to the library tab. AccountSession comes from
 * RoboGuice injection and can be replaced with setProfileService.
 */
package com.melvaren.scuolabook.menuview;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.inject.Inject;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.activity.AnnotationsActivity;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.menuview.listener.LoginListener;
import com.melvaren.scuolabook.view.LibraryView;
import com.melvaren.scuolabook.view.MessagesView;
import com.melvaren.scuolabook.view.NotebooksView;

import roboguice.RoboGuice;

public class HorizontalMenuView extends LinearLayout implements TabHost.TabContentFactory, TabHost.OnTabChangeListener {

    /**
     * The tags are simple class names and serve as the keys that createTabIndicator,
     * createTabContent and onTabChanged compare against.
     */
    public static final String LIBRARY_TAG = LibraryView.class.getSimpleName(), NOTEBOOKS_TAG = NotebooksView.class.getSimpleName(),
            MESSAGES_TAG = MessagesView.class.getSimpleName();

    private TabHost tabHost;
    private LibraryView libraryView;
    private MessagesView messagesView;
    private ImageView notebooksIcon;
    private LoginListener listener;
    @Inject private AccountSession profileService;

    public HorizontalMenuView(Context context) {
        super(context);
        init();
    }

    public HorizontalMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private View createTabIndicator(String tag) {
        Resources resources = getResources();
        // Inflated without a parent; the TabHost attaches the view as the tab indicator.
        View ret = getLayoutInflater().inflate(R.layout.horizontal_menu_item, null);
        TextView titleView = (TextView)ret.findViewById(R.id.title);
        ImageView iconView = (ImageView)ret.findViewById(R.id.icon);
        int iconRes;
        if(tag.equals(LIBRARY_TAG)) {
            titleView.setText(resources.getString(R.string.library_menu_item));
            iconRes = R.drawable.icon_library;
        }
        else if(tag.equals(MESSAGES_TAG)) {
            titleView.setText(resources.getString(R.string.messages_menu_item));
            iconRes = R.drawable.icon_messages;
        }
        else {
            titleView.setText(resources.getString(R.string.notebooks_menu_item));
            iconRes = R.drawable.icon_notebook;
        }
        iconView.setImageDrawable(resources.getDrawable(iconRes));
        return ret;
    }

    private void init() {

        // Injection runs first, so profileService is set before any tab can change.
        RoboGuice.getInjector(getContext()).injectMembers(this);

        getLayoutInflater().inflate(R.layout.horizontal_menu, this, true);
        // In the layout editor the method stops after inflation, and tabHost stays null.
        if(isInEditMode()) {return;}

        tabHost = (TabHost)findViewById(android.R.id.tabhost);
        // setup() is required before addTab when the TabHost comes from a layout rather than from
        // a TabActivity.
        tabHost.setup();
        setupTab(LIBRARY_TAG);
        setupTab(NOTEBOOKS_TAG);
        setupTab(MESSAGES_TAG);
        // The listener is registered only after all tabs are added, so the automatic selection of
        // the first added tab does not reach onTabChanged.
        tabHost.setOnTabChangedListener(this);
        tabHost.setCurrentTabByTag(LIBRARY_TAG);
    }

    private LayoutInflater getLayoutInflater() {
        return (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void setupTab(String tag) {
        TabHost.TabSpec spec = tabHost.newTabSpec(tag);
        spec.setIndicator(createTabIndicator(tag));
        // This view is the content factory, so createTabContent builds each tab's view when the
        // TabHost first asks for it.
        spec.setContent(this);
        tabHost.addTab(spec);
    }

    public void startLibrary() {
        if(libraryView != null) {
            libraryView.registerListeners();
        }
    }

    public void refreshLibrary() {
        if(libraryView != null) {
            libraryView.synchronize();
        }
    }

    /**
     * The library stops following its sources while the main screen is paused.
     */
    public void stopLibrary() {
        if(libraryView != null) {
            libraryView.unregisterListeners();
        }
    }

    @Override
    public View createTabContent(String tag) {
        if (tag.equals(LIBRARY_TAG)) {
            // The reference is kept so that startLibrary, refreshLibrary and stopLibrary can reach
            // the library view.
            return libraryView = new LibraryView(getContext());
        } else if(tag.equals(NOTEBOOKS_TAG)) {
            // The notebooks tab shows only a static image on white, because selecting it leaves
            // the tab straight away.
            notebooksIcon = new ImageView(getContext());
            notebooksIcon.setImageResource(R.drawable.exercise_book);
            notebooksIcon.setBackgroundResource(android.R.color.white);
            return notebooksIcon;
        } else if(tag.equals(MESSAGES_TAG)) {
            return messagesView = new MessagesView(getContext());
        } else {
            // Only the three tags passed to setupTab() are expected here.
            throw new IndexOutOfBoundsException("Undefined tag: " + tag);
        }
    }

    @Override
    public void onTabChanged(String tag) {
        if(tag.equals(LIBRARY_TAG)) {
            // Listeners are registered again each time the library tab is selected.
            libraryView.registerListeners();
        }
        else if(tag.equals(MESSAGES_TAG)) {
            messagesView.refresh();
        }
        else {
            // With no account and no LoginListener set, nothing opens, but the tab still returns
            // to the library.
            if(!profileService.hasAccount()) {
                if(listener != null) {
                    listener.onOpenLogin();
                }
            }
            else {
                Intent intent = new Intent(getContext(), AnnotationsActivity.class);
                getContext().startActivity(intent);
            }
            // Switching back calls onTabChanged again with LIBRARY_TAG, which registers the
            // library listeners once more.
            tabHost.setCurrentTabByTag(LIBRARY_TAG);
        }
    }

    public void setCurrentTab(String tag) {
        tabHost.setCurrentTabByTag(tag);
    }

    public void setOnHorizontalMenuViewListener(LoginListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the AccountSession supplied by injection in init.
     */
    public void setProfileService(AccountSession profileService) {
        this.profileService = profileService;
    }
}
