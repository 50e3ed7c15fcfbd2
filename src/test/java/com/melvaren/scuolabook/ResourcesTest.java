/*
 * Two Robolectric tests check resources. everyLayoutInflates finds every layout id by reflection
 * over R.layout, inflates each one into its own parent and collects the failures instead of
 * stopping at the first. namesLookedUpAtRunTimeExist builds resource names from fixed lists and
 * from ElementType, and records any that do not resolve through check. It then makes sure the
 * slider titles array holds each menu string.
 */
package com.melvaren.scuolabook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.melvaren.scuolabook.model.ElementType;
import com.melvaren.scuolabook.model.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.activity.RoboActivity;

/**
 * Every layout of the app inflates: each view class named in it exists and builds, and every
 * resource it points at resolves.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        // Views of the app inject their members through RoboGuice, which needs a RoboGuice
        // context and the app's module (installed once storage may be used).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(RoboActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        List<String> failures = new ArrayList<String>();
        // Each field of R.layout is a static int id, which is why getInt(null) can read it below.
        Field[] layouts = R.layout.class.getFields();

        for (Field field : layouts) {
            // A new parent for each layout keeps the child count about this layout only; attaching
            // to it also lets layouts whose root is a merge tag inflate.
            FrameLayout parent = new FrameLayout(activity);
            try {
                inflater.inflate(field.getInt(null), parent, true);
                // A layout that adds no view is reported even though no exception was thrown.
                if (parent.getChildCount() == 0) {
                    failures.add(field.getName() + ": nothing inflated");
                }
            } catch (Throwable e) {
                // The innermost cause is recorded next to e, because inflation errors often wrap
                // the exception that actually failed.
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failures.add(field.getName() + ": " + e + " / cause: " + cause);
            }
        }

        // Without this check, finding no fields would leave failures empty and the test would pass
        // having checked nothing.
        assertTrue(layouts.length > 0);
        // Comparing the joined list to an empty string puts every failing layout in one message.
        assertEquals("layouts that do not inflate", "", String.join("\n", failures));
    }

    /**
     * Names the code builds at run time (server error codes, asset counters, media icons) and
     * the slider menu entries that MenuSliderAdapter compares with the menu strings.
     */
    @Test
    public void namesLookedUpAtRunTimeExist() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Resources res = activity.getResources();
        String pkg = activity.getPackageName();
        List<String> missing = new ArrayList<String>();

        // Each code needs both its login message and its general message.
        for (String code : new String[] {"400", "403", "404", "406", "409", "412", "417"}) {
            check(res, pkg, "login_error_code_" + code, "string", missing);
            check(res, pkg, "error_code_" + code, "string", missing);
        }
        for (String type : new String[] {"doc", "gallery", "video", "audio", "html5", "update", "zoom"}) {
            check(res, pkg, "asset_" + type, "string", missing);
        }
        for (String type : new String[] {"doc", "gallery", "html5", "update"}) {
            check(res, pkg, "asset_more_" + type, "string", missing);
        }
        for (String side : new String[] {"left", "top", "right", "down"}) {
            check(res, pkg, "icon_collapsed_bg_" + side, "drawable", missing);
        }
        // A new ElementType therefore fails here until its icon drawable is added.
        for (ElementType type : ElementType.values()) {
            check(res, pkg, "icon_" + typeName(type), "drawable", missing);
        }
        // The menu check runs only once every name above resolves.
        assertEquals("", String.join(", ", missing));

        List<String> titles = Arrays.asList(res.getStringArray(R.array.menu_slider_titles));
        for (int id : new int[] {R.string.guide_item_menu, R.string.offer_item_menu, R.string.import_book_item_menu,
                R.string.report_problem_item_menu, R.string.auto_syncronize_item_menu, R.string.logout_item_menu,
                R.string.version_item_menu}) {
            // The string itself is the message, so a failure names the missing title.
            assertTrue(res.getString(id), titles.contains(res.getString(id)));
        }
    }

    private static String typeName(ElementType type) {
        // The icon name comes from MediaItem's own getTypeName, so the test uses the same name as
        // the app.
        return new MediaItem("", type, "", "", "", 0, "").getTypeName();
    }

    private static void check(Resources res, String pkg, String name, String type, List<String> missing) {
        // getIdentifier returns 0 when no resource of that name and type exists.
        if (res.getIdentifier(name, type, pkg) == 0) {
            missing.add(type + "/" + name);
        }
    }
}
