/*
 * Checks that the drawing, note and multimedia layers draw onto a 400 by 600 page and write to or
 * read from their stores. Each test starts StoreLogin, takes the stores from its injector and uses
 * the guide book owned by the session's account. That way saved drawings and notes are read back
 * through the same repositories the layers write to. Layers get page bounds and a page number
 * first, then synthetic touches or direct calls.
 */
package com.melvaren.scuolabook.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.inject.Injector;
import com.melvaren.scuolabook.adapter.AnnotationIconAdapter;
import com.melvaren.scuolabook.adapter.MultimediaAdapter;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.auth.AnnotationSync;
import com.melvaren.scuolabook.auth.DrawingRepository;
import com.melvaren.scuolabook.auth.BookLibrary;
import com.melvaren.scuolabook.builder.GuideBookProvider;
import com.melvaren.scuolabook.database.DatabaseAccess;
import com.melvaren.scuolabook.menuview.listener.ItemActionListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BoundsBox;
import com.melvaren.scuolabook.model.Chapter;
import com.melvaren.scuolabook.model.DrawingAnnotation;
import com.melvaren.scuolabook.model.ElementType;
import com.melvaren.scuolabook.model.EntryList;
import com.melvaren.scuolabook.model.MediaItem;
import com.melvaren.scuolabook.model.PageRange;
import com.melvaren.scuolabook.model.Section;
import com.melvaren.scuolabook.model.SectionList;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.ViewUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboActivity;

/**
 * Jobs 13, 15 and 18: the note, drawing and multimedia layers draw on the page shown.
 */
@RunWith(RobolectricTestRunner.class)
public class PageLayersTest {

    private Activity activity;
    private Injector injector;
    private BookEntry book;
    /**
     * Page bounds of 400 by 600 at scale 1.0, matching the size layOut gives the layers, so page
     * fractions and pixel positions agree.
     */
    private BoundsBox page;

    private StoreLogin store;

    @Before
    public void setUp() throws Exception {
        store = new StoreLogin();
        injector = store.injector;
        DatabaseAccess database = injector.getInstance(DatabaseAccess.class);

        // The guide, read by the logged user, as it is when opened from the slider menu.
        book = new GuideBookProvider(database, injector.getInstance(FileStore.class)).getGuideBook(store.app);
        book.setOwner(injector.getInstance(AccountSession.class).getAccount());
        activity = Robolectric.buildActivity(RoboActivity.class).setup().get();
        page = new BoundsBox();
        page.getBounds().set(0, 0, 400, 600);
    }

    @After
    public void stopServer() throws Exception {
        store.stop();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same moment, and meta state is 0. The event is recycled
        // after dispatch because MotionEvent.obtain takes it from a shared pool.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void layOut(View layer) {
        // Exactly 400 by 600, the same as the page bounds, so child icons are placed in page
        // pixels.
        layer.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        layer.layout(0, 0, 400, 600);
    }

    @Test
    public void strokeIsDrawnAndSavedForThePage() {
        DrawingRepository drawings = injector.getInstance(DrawingRepository.class);
        DrawingLayerView layer = new DrawingLayerView(activity, drawings, book);
        layer.setPageBounds(page, 1.0f);
        layer.setPage(5);
        // Sets the pen before any touch; the stroke check below expects Color.RED.
        layer.onPageChanged(Color.RED, 10, false);

        touch(layer, MotionEvent.ACTION_DOWN, 50, 300);
        touch(layer, MotionEvent.ACTION_MOVE, 150, 300);
        touch(layer, MotionEvent.ACTION_MOVE, 250, 300);
        // The stroke being drawn shows on the page in the chosen colour.
        Canvas screen = new Canvas(Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888));
        // Drawing into a Robolectric canvas records the calls instead of pixels. The last recorded
        // path paint belongs to the stroke in progress, since no ACTION_UP has been sent yet.
        layer.draw(screen);
        ShadowCanvas drawn = Shadow.extract(screen);
        assertTrue(drawn.getPathPaintHistoryCount() > 0);
        assertEquals(Color.RED, drawn.getDrawnPathPaint(drawn.getPathPaintHistoryCount() - 1).getColor());
        touch(layer, MotionEvent.ACTION_UP, 250, 300);
        // Closing the drawing menu saves the layer.
        layer.onMenuClosed();

        // Reads back through the same repository the layer was built with; the first drawing for
        // page 5 must carry stroke data.
        List<DrawingAnnotation> saved = drawings.loadDrawingsForPage(5, book);
        assertTrue(saved.get(0).getData().length > 0);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land")
    public void spreadDrawingIsSavedAfterThePageGrows() {
        // Turns two-page display on; together with the landscape qualifier on this test, the layer
        // shows two pages side by side.
        ViewUtils.setTwoPagesEnabled(true);
        DrawingRepository drawings = injector.getInstance(DrawingRepository.class);
        DrawingLayerView layer = new DrawingLayerView(activity, drawings, book);
        layer.setPageBounds(page, 1.0f);
        // Pages 4 and 5 side by side, then zoomed in before the drawing menu closes.
        layer.setPage(5);
        BoundsBox zoomed = new BoundsBox();
        zoomed.getBounds().set(0, 0, 800, 1200);
        // Doubles both the bounds, to 800 by 1200, and the scale, to 2.0, between setPage and
        // onMenuClosed, so the save runs against the grown page.
        layer.setPageBounds(zoomed, 2.0f);
        layer.onMenuClosed();

        List<DrawingAnnotation> saved = drawings.loadDrawingsForPage(5, book);
        // At least two drawings are expected for page 5, and the second must hold data; get(1)
        // fails if fewer come back.
        assertTrue(saved.get(1).getData().length > 0);
    }

    @Test
    public void noteIsAddedShownAndDeleted() {
        AnnotationSync notes = injector.getInstance(AnnotationSync.class);
        AnnotationLayerView layer = new AnnotationLayerView(activity, notes, book);
        layer.setAdapter(new AnnotationIconAdapter(activity));
        layer.setPageBounds(page, 1.0f);

        // Creates a note for page 7 and saves its text; AnnotationSync is then queried for page 7
        // to confirm the note was stored.
        layer.createAnnotation(7);
        layer.saveAnnotation("Ripassare", 0);
        EntryList stored = notes.findAnnotations(7, book);
        assertEquals(1, stored.size());
        assertEquals("Ripassare", stored.get(0).getLabel());

        // Opening the page again shows the stored note as an icon on the page.
        layer.setPage(7);
        layOut(layer);
        // One stored note gives one child icon once the layer is laid out.
        assertEquals(1, layer.getChildCount());
        assertTrue(layer.getChildAt(0) instanceof AnnotationIconView);

        // Deleting position 0, the only icon, must also remove the note from the store.
        layer.deleteAnnotation(0);
        assertEquals(0, notes.findAnnotations(7, book).size());
    }

    @Test
    public void multimediaIconsAreShownAndOpen() {
        // The chapter is built with the same 3 later passed to the adapter and to setPage. Its 10
        // and 20 are what the icon check reads as percentages of the page.
        Chapter audio = new Chapter(book.getStoragePath(), 3, "Ascolto", "icon_audio_left.png", 10, 20, -1, -1);
        audio.getItems().add(new MediaItem(book.getStoragePath(), ElementType.AUDIO, "Ascolto", "a1", null, 1, null));
        Section section = new Section("Capitolo 1", new PageRange(1, 10));
        section.addPage(audio);
        SectionList sections = new SectionList();
        sections.add(section);
        // The chapter reaches the layer only through the book: the chapter goes into a section,
        // the section into a list, and the list is set on the book.
        book.setSections(sections);

        final List<Chapter> opened = new ArrayList<Chapter>();
        MultimediaLayerView layer = new MultimediaLayerView(activity, book, injector.getInstance(BookLibrary.class),
                new ItemActionListener() {
                    @Override
                    public void onItemSelected(Chapter chapter) {
                        opened.add(chapter);
                    }

                    @Override
                    public void onItemPositionChanged(Chapter chapter, int position) {
                    }
                });
        layer.setAdapter(new MultimediaAdapter(activity, 3));
        layer.setPageBounds(page, 1.0f);
        layer.setPage(3);
        layOut(layer);

        assertEquals(1, layer.getChildCount());
        View icon = layer.getChildAt(0);
        assertTrue(icon instanceof MultimediaIconView);
        // The icon sits at 10% / 20% of the page.
        assertEquals(40, icon.getLeft());
        // 10% of the 400-pixel width is 40, and 20% of the 600-pixel height is 120.
        assertEquals(120, icon.getTop());

        // The touch lands 2 pixels inside the icon's top-left corner; the listener must receive
        // the same Chapter instance, not a copy.
        touch(layer, MotionEvent.ACTION_DOWN, icon.getLeft() + 2, icon.getTop() + 2);
        assertEquals(1, opened.size());
        assertSame(audio, opened.get(0));
    }
}
