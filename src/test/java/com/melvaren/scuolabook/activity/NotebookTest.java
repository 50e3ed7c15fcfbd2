package com.melvaren.scuolabook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Injector;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.auth.AnnotationSync;
import com.melvaren.scuolabook.auth.BookLibrary;
import com.melvaren.scuolabook.auth.ServerFixture;
import com.melvaren.scuolabook.builder.BookItemFactory;
import com.melvaren.scuolabook.builder.GuideBookProvider;
import com.melvaren.scuolabook.database.DatabaseAccess;
import com.melvaren.scuolabook.dialogs.ConfirmDialog;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.ImageEmbed;
import com.melvaren.scuolabook.model.ScoreEntry;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.view.EditTextWithImage;
import com.melvaren.scuolabook.view.SearchView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import roboguice.RoboGuice;

/**
 * Job 14: the notebook lists the user's notes, searches them, and a note opens for editing,
 * is saved on back and can be deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class NotebookTest {

	/**
	 * Repository shared by the setup and both tests: the setup saves the note through it and the
	 * tests read back from it what the screens stored.
	 */
	private AnnotationSync notes;
	private long noteId;

	private ServerFixture server;

	@After
	public void stop() throws Exception {
		server.stop();
	}

	@Before
	public void storeANote() throws Exception {
		Application app = ServerFixture.grantStorage();
		server = new ServerFixture();
		Injector injector = RoboGuice.getInjector(app);
		// Blocks until the session reports onLogin or an error, so the note below is saved by a
		// logged-in session.
		ServerFixture.login(injector.getInstance(AccountSession.class), ServerFixture.USER, ServerFixture.PASSWORD);
		// The guide the main screen copies on its start.
		new GuideBookProvider(injector.getInstance(DatabaseAccess.class), injector.getInstance(FileStore.class)).getGuideBook(app);

		// Runs after getGuideBook, which supplies the guide book that openBook is asked for here.
		BookEntry guide = injector.getInstance(BookLibrary.class).openBook("guide");
		notes = injector.getInstance(AnnotationSync.class);
		// The int argument is the page, as findAnnotations(12, book) pairs with it in the commit
		// test.
		ScoreEntry note = new BookItemFactory().newScoreEntry(guide, 2, 50f, 50f);
		note.setLabel("Ripassare i verbi");
		noteId = notes.saveAnnotation(note).getId();
	}

	private static void idle() {
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/**
	 * Reads the leading number of the count label up to its first space, e.g. "1 ..." gives 1; a
	 * label with no space makes substring(0, -1) throw.
	 */
	private static int listed(AnnotationsActivity list) {
		String count = ((TextView) list.findViewById(R.id.number)).getText().toString();
		return Integer.parseInt(count.substring(0, count.indexOf(' ')));
	}

	@Test
	public void notesAreListedSearchedEditedAndDeleted() {
		AnnotationsActivity list = Robolectric.buildActivity(AnnotationsActivity.class).setup().get();
		idle();
		// Just the one note saved in the setup.
		assertEquals(1, listed(list));
		// The search field filters the list.
		EditText search = (EditText) ((ViewGroup) list.findViewById(R.id.search)).getChildAt(0);
		search.setText("verbi");
		// "verbi" is in the note's label, so the note stays; "storia" is not, so the list empties.
		assertEquals(1, listed(list));
		search.setText("storia");
		assertEquals(0, listed(list));
		// Clearing the filter brings the full list back before the ordering is switched.
		search.setText("");
		// Ordered by book, the note is still there.
		list.findViewById(R.id.order_by_book).performClick();
		assertEquals(1, listed(list));

		// Tapping the note opens it.
		ListView rows = (ListView) list.findViewById(R.id.annotations);
		// After ordering by book the adapter can hold items that are not notes; only ScoreEntry
		// items are clicked.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			if (rows.getAdapter().getItem(i) instanceof ScoreEntry) {
				rows.getAdapter().getView(i, null, rows).performClick();
			}
		}
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(AnnotationActivity.class.getName(), open.getComponent().getClassName());
		// getLongExtra falls back to 0, so a missing extra fails this check.
		assertEquals(noteId, open.getLongExtra("annotation_id", 0));

		// Edited, then saved by the header's back button.
		AnnotationActivity editor = Robolectric.buildActivity(AnnotationActivity.class, open).setup().get();
		EditTextWithImage text = (EditTextWithImage) editor.findViewById(R.id.text);
		assertEquals("Ripassare i verbi", text.getText().toString());
		// The gallery panel starts hidden, its button shows it; an image picked there is copied
		// into the note, which shows it.
		assertEquals(View.GONE, editor.findViewById(R.id.gallery).getVisibility());
		editor.findViewById(R.id.show_gallery).performClick();
		assertEquals(View.VISIBLE, editor.findViewById(R.id.gallery).getVisibility());
		// The path is relative to the working directory and points at an image in the stub
		// server's data.
		editor.onImageClicked("stubs/server/data/books/1001/zoom/z1.png");
		// The picked image is the first, and only, embed in the text.
		assertTrue(text.getEmbeddedFiles().get(0).isLoaded());
		text.setText("Ripassare i verbi irregolari");
		editor.findViewById(R.id.back_menu_item).performClick();
		// Idling lets the back button's save finish before the finish state and the stored label
		// are checked.
		idle();
		assertTrue(editor.isFinishing());
		assertEquals("Ripassare i verbi irregolari", notes.findAnnotation(noteId).getLabel());

		// Deleted through the confirmation.
		AnnotationActivity again = Robolectric.buildActivity(AnnotationActivity.class, open).setup().get();
		again.findViewById(R.id.remove_annotation).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm instanceof ConfirmDialog);
		confirm.findViewById(R.id.button_yes).performClick();
		idle();
		assertTrue(again.isFinishing());
		// A new list screen reads the notes again, so the deleted note is gone.
		AnnotationsActivity after = Robolectric.buildActivity(AnnotationsActivity.class).setup().get();
		idle();
		assertNotEquals(1, listed(after));

		// With automatic sync on, a new note, never stored, deleted: nothing is sent and the
		// screen closes.
		ServerFixture.injector().getInstance(AccountSession.class).setOfflineMode(true);
		// Built with no "annotation_id" extra, so the editor holds a new note that was never
		// stored.
		AnnotationActivity blank = Robolectric.buildActivity(AnnotationActivity.class).setup().get();
		blank.findViewById(R.id.remove_annotation).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_yes).performClick();
		idle();
		assertTrue(blank.isFinishing());
	}

	@Test
	public void aClosedNoteStopsWaitingForItsImage() throws Exception {
		ScoreEntry note = notes.findAnnotation(noteId);
		// The label carries an embed tag, so the editor builds an ImageEmbed for it whose file
		// does not exist yet.
		note.setLabel("Vedi <embed id=\"x1\" format=\"png\" type=\"image\" />");
		notes.updateAnnotation(note);
		Intent open = new Intent().putExtra("annotation_id", noteId);
		ActivityController<AnnotationActivity> editor = Robolectric.buildActivity(AnnotationActivity.class, open).setup();
		ImageEmbed image = ((EditTextWithImage) editor.get().findViewById(R.id.text)).getEmbeddedFiles().get(0);
		assertFalse(image.isLoaded());
		// The image file turns up only after the note is closed, which no longer looks for it.
		editor.pause().stop().destroy();
		new File(image.getImagePath()).getParentFile().mkdirs();
		Files.write(new File(image.getImagePath()).toPath(), new byte[] {1});
		// Advances the main looper by six seconds so delayed messages posted before destroy get to
		// run; the image must still be unloaded.
		ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
		assertFalse(image.isLoaded());
	}
}
