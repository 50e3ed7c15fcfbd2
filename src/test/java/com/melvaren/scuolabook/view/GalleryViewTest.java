package com.melvaren.scuolabook.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.inject.Injector;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.adapter.GalleryAdapter;
import com.melvaren.scuolabook.database.DatabaseAccess;
import com.melvaren.scuolabook.database.UserDao;
import com.melvaren.scuolabook.model.BoundsBox;
import com.melvaren.scuolabook.model.Bookmark2;
import com.melvaren.scuolabook.storage.LocalFileStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.concurrent.Executor;

import roboguice.RoboGuice;
import roboguice.activity.RoboActivity;

/**
 * Job 16: a cropped page region is saved into the gallery, the gallery shows it and deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryViewTest {

    @Test
    public void cropIsShownInGalleryAndDeleted() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        Injector injector = RoboGuice.getInjector(app);
        UserDao users = injector.getInstance(DatabaseAccess.class).getLookupDao();
        users.openWritable();
        users.insertUser(new Bookmark2("anna.bianchi@scuola.example", "Anna Bianchi", "pw", "session", null));
        users.close();
        // The thumbnails load in the calling thread; their results still arrive through the looper.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });

        Activity activity = Robolectric.buildActivity(RoboActivity.class).setup().get();
        CroppingLayerView layer = new CroppingLayerView(activity);
        View page = new View(activity);
        page.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 800, 600);
        BoundsBox bounds = new BoundsBox();
        bounds.getBounds().set(0, 0, 800, 600);
        layer.setup(page, bounds);
        layer.setVolume(bounds, 1.0f);

        // The crop button saves the region and reloads the gallery.
        layer.resetMenu();
        shadowOf(Looper.getMainLooper()).idle();
        File crop = new File(LocalFileStore.getCropsPath("anna.bianchi@scuola.example") + "/1.png");
        assertTrue(crop.isFile());
        GalleryView gallery = (GalleryView) layer.findViewById(R.id.gallery);
        GalleryAdapter images = gallery.getAdapter();
        assertEquals(1, images.getCount());
        assertEquals(crop.getAbsolutePath(), images.getItem(0).getName());

        // A long press shows the delete buttons; the button removes the image and its file.
        ListView list = (ListView) gallery.findViewById(R.id.images);
        View row = images.getView(0, null, list);
        row.findViewById(R.id.image).performLongClick();
        row = images.getView(0, row, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.delete).getVisibility());
        row.findViewById(R.id.delete).performClick();
        assertEquals(0, images.getCount());
        assertFalse(crop.exists());
    }
}
