/*
 * Exercises the crop-to-gallery path. A CroppingLayerView is given a laid-out page and saves a
 * crop as a PNG in the user's crops folder, and its embedded GalleryView lists that file. Deleting
 * from the gallery removes both the list entry and the file. StoreLogin is started before the test
 * and stopped after it.
 */
package com.melvaren.scuolabook.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.adapter.GalleryAdapter;
import com.melvaren.scuolabook.model.BoundsBox;
import com.melvaren.scuolabook.storage.LocalFileStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import roboguice.activity.RoboActivity;

/**
 * Job 16: a cropped page region is saved into the gallery, the gallery shows it and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryViewTest {

    private StoreLogin store;

    @Before
    public void logIn() throws Exception {
        store = new StoreLogin();
    }

    @After
    public void stopServer() throws Exception {
        store.stop();
    }

    @Test
    public void cropIsShownInGalleryAndDeleted() {
        Activity activity = Robolectric.buildActivity(RoboActivity.class).setup().get();
        CroppingLayerView layer = new CroppingLayerView(activity);
        View page = new View(activity);
        // The page is measured and laid out at 800 by 600, and the bounds are set to the same size
        // at scale 1.0, so the layer has a page of non-zero size to crop.
        page.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 800, 600);
        BoundsBox bounds = new BoundsBox();
        bounds.getBounds().set(0, 0, 800, 600);
        layer.setup(page, bounds);
        layer.setPageBounds(bounds, 1.0f);

        // The crop button saves the region and reloads the gallery.
        layer.resetMenu();
        StoreLogin.idle();
        // The first crop is expected to be named 1.png in the crops folder of StoreLogin.USER.
        File crop = new File(LocalFileStore.getCropsPath(StoreLogin.USER) + "/1.png");
        assertTrue(crop.isFile());
        GalleryView gallery = (GalleryView) layer.findViewById(R.id.gallery);
        GalleryAdapter images = gallery.getAdapter();
        assertEquals(1, images.getCount());
        // Gallery items are named by the absolute path of their image file.
        assertEquals(crop.getAbsolutePath(), images.getItem(0).getName());

        // A long press shows the delete buttons; the button removes the image and its file.
        ListView list = (ListView) gallery.findViewById(R.id.images);
        View row = images.getView(0, null, list);
        row.findViewById(R.id.image).performLongClick();
        // The adapter is asked again for position 0 and handed back the same row, so the check
        // reads the row's state after the long press.
        row = images.getView(0, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.delete).getVisibility());
        row.findViewById(R.id.delete).performClick();
        assertEquals(0, images.getCount());
        assertFalse(crop.exists());
    }
}
