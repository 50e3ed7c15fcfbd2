/*
 * Screen for viewing, editing and deleting one note, and inserting images into it. onCreate binds
 * the views, then loadAnnotation fills them from the "annotation_id" extra; without that extra it
 * starts a blank note, and an id with no stored note closes the screen. Saving or deleting goes
 * through the injected annotation service. When online and connected, the screen waits for the
 * listener callbacks onResult or onQueryChanged to call returnToList; otherwise it returns at
 * once. The listener is attached only between onResume and onPause.
 */
package com.melvaren.scuolabook.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.auth.AnnotationSync;
import com.melvaren.scuolabook.builder.BookItemFactory;
import com.melvaren.scuolabook.dialogs.ConfirmDialog;
import com.melvaren.scuolabook.listener.ControlListener;
import com.melvaren.scuolabook.listener.LoginListener;
import com.melvaren.scuolabook.model.ScoreEntry;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.LocalFileStore;
import com.melvaren.scuolabook.storage.NameGenerator;
import com.melvaren.scuolabook.storage.ViewUtils;
import com.melvaren.scuolabook.view.AnnotationHeaderView;
import com.melvaren.scuolabook.view.EditTextWithImage;
import com.melvaren.scuolabook.view.GalleryView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AnnotationActivity extends BaseActivity implements
		LoginListener, ControlListener, ConfirmDialog.ConfirmListener,
		View.OnClickListener, GalleryView.GalleryViewListener {

	@Inject
	private FileStore fileStore;

	@Inject
	private AnnotationSync annotationService;
	private ScoreEntry annotation;
	/**
	 * Label text at load time; saveText compares the editor against it to skip unchanged text.
	 */
	private String originalText;

	private AnnotationHeaderView header;
	private ConfirmDialog deleteDialog;
	private TextView description;
	private TextView updatedAt;
	private EditTextWithImage text;
	private View bookHeader;
	private GalleryView gallery;
	/**
	 * Set when the book header is tapped, so returnToList only finishes instead of opening the
	 * notes list.
	 */
	private boolean bookHeaderClicked = false;

	private void returnToList() {
		hideProgressDialog();

		// Reopens the notes list with the same book title only when the header is shown and was
		// not the tap that closed this screen.
		if (!bookHeaderClicked && bookHeader.getVisibility() == View.VISIBLE) {
			Intent intent = new Intent(this, AnnotationsActivity.class);
			intent.putExtra("book_title", getIntent().getStringExtra("book_title"));
			startActivity(intent);
		}

		finish();
	}

	private void loadAnnotation() {
		if (getIntent() != null) {
			if (getIntent().hasExtra("annotation_id")) {
				long id = getIntent().getLongExtra("annotation_id", 0);

				profileService.setSelectedAnnotationId(id);

				annotation = annotationService.findAnnotation(id);
				// An id with no stored note ends the screen, and the return skips the rest of
				// loading, so no blank note is made.
				if (annotation == null) {
					finish();
					return;
				} else if (annotation.hasParent()) {
					String template = getResources().getString(R.string.annotation_description);
					// Locale.ENGLISH fixes how the page number is formatted whatever the device
					// locale; the page fills the first placeholder and the author the second.
					String value = String.format(
							Locale.ENGLISH, template, annotation.getPage(), annotation.getBook().getAuthor());
					description.setText(value);
				} else {
					description.setVisibility(View.INVISIBLE);
				}
			}

			if (getIntent().hasExtra("book_title")) {
				TextView title = (TextView) bookHeader.findViewById(R.id.book_title);
				title.setText(getIntent().getStringExtra("book_title"));

				bookHeader.setVisibility(View.VISIBLE);
				bookHeader.setOnClickListener(this);
			}
		}

		// Reached when there is no id extra or no intent: a new entry for the current account with
		// empty text.
		if (annotation == null) {
			annotation = new BookItemFactory().newScoreEntry(profileService.getAccount(), "");
			description.setVisibility(View.INVISIBLE);
		}

		originalText = annotation.getLabel();

		text.setAnnotation(annotation, false);

		String dateText = formatUpdatedAt(annotation.getDate());
		updatedAt.setText(dateText);

		gallery.loadImages();
	}

	private void deleteAnnotation() {
		// Id 0 marks a note never stored, which has nothing to delete and shows no progress
		// dialog.
		if (annotation.getId() != 0) {
			showProgressDialog(R.string.loading);
			annotationService.deleteAnnotation(annotation);
		}

		// When online and connected, the screen stays open until a listener callback calls
		// returnToList. Only a note the server knows (position above 0) is sent, so only its
		// delete brings a callback.
		if (!ViewUtils.isNetworkAvailable() || !profileService.isConnected() || annotation.getVersion() <= 0) {
			returnToList();
		}
	}

	private boolean saveText() {
		boolean synced = false;

		showProgressDialog(R.string.loading);

		String newText = text.getText().toString();

		// Empty or unchanged text saves nothing and returns false, so callers close the screen at
		// once; clearing the text never deletes the note.
		if (newText.isEmpty() || originalText.equals(newText)) {
			hideProgressDialog();
		} else {
			annotation.setLabel(newText);

			ScoreEntry cached = annotationService.findAnnotation(annotation.getId());
			// Carries over the annotation id from the stored copy, if there is one.
			if (cached != null)
				annotation.setAnnotationId(cached.getAnnotationId());

			annotationService.saveAnnotation(annotation);

			// True tells callers to wait for the service callback to close the screen, as long as
			// the network is available and the session is connected.
			synced = true;
		}

		return synced;
	}

	private String formatUpdatedAt(Date date) {
		String pattern = getResources().getString(R.string.annotation_update_at);
		// Month and day names come out in Italian whatever the device locale; the pattern itself
		// comes from resources.
		SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.ITALIAN);
		return formatter.format(date);
	}

	@Override
	public void onQueryChanged(String query) {
		returnToList();
	}

	// Copies the file under a freshly generated name, retrying until the target is free
	private String saveWithUniqueId(String sourcePath, String user, String key) {
		NameGenerator generator = new NameGenerator();
		String name = generator.generateName();
		String targetPath = LocalFileStore.getAnnotationImagePath(user, key, name);
		if (!fileStore.isFile2(targetPath)) {
			// Creates the parent folder before copying, since the per-note image folder may not
			// exist yet.
			fileStore.ensureDirectory(new File(targetPath).getParent());
			fileStore.copyFile(sourcePath, targetPath);
			return name;
		} else {
			return saveWithUniqueId(sourcePath, user, key);
		}
	}

	@Override
	public void onResult(String path, String response) {
		returnToList();
	}

	@Override
	public void onGalleryClick() {
		// Toggles between GONE and VISIBLE; an INVISIBLE gallery counts as shown and becomes GONE.
		int state = (gallery.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
		gallery.setVisibility(state);
	}

	@Override
	public void onImageClicked(String path) {
		// Images are filed under the account name, with the note's annotation id as the folder
		// key.
		String name = saveWithUniqueId(path, profileService.getAccount().getName(),
				String.valueOf(annotation.getAnnotationId()));
		text.insertEmbedded(name, false);
		// Keeps the note's label in step with the editor, so it holds the embedded image name at
		// once.
		annotation.setLabel(text.getText().toString());
	}

	@Override
	public void onConfirm() {
		deleteDialog.dismiss();
		deleteAnnotation();
	}

	@Override
	public void onClose() {
		// Closes at once when nothing was saved or when offline or not connected; otherwise a
		// service callback closes the screen.
		if (!saveText() || !ViewUtils.isNetworkAvailable() || !profileService.isConnected()) {
			returnToList();
		}
	}

	@Override
	public void onClick(View view) {
		if (bookHeader.equals(view)) {
			bookHeaderClicked = true;
		}

		if (!saveText() || !ViewUtils.isNetworkAvailable() || !profileService.isConnected()) {
			returnToList();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.annotation);

		header = (AnnotationHeaderView) findViewById(R.id.header);
		header.setup(getResources().getString(R.string.my_notebook), true, this);

		description = (TextView) findViewById(R.id.description);
		updatedAt = (TextView) findViewById(R.id.updated_at);
		text = (EditTextWithImage) findViewById(R.id.text);
		bookHeader = findViewById(R.id.book_header);

		gallery = (GalleryView) findViewById(R.id.gallery);
		gallery.setOnGalleryViewListener(this);

		loadAnnotation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Detaching here keeps service callbacks, which close the screen, from reaching an
		// activity that is not in front.
		annotationService.removeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		annotationService.addListener(this);
	}

	@Override
	public void onCancel() {
		returnToList();
	}

	@Override
	public void onAddClick() {
		// Detached first so the save's callback cannot run returnToList here; this screen then
		// opens a fresh editor and finishes itself.
		annotationService.removeListener(this);

		saveText();
		// saveText leaves the progress dialog showing after a real save, so it is hidden here.
		hideProgressDialog();

		Intent intent = new Intent(this, AnnotationActivity.class);

		if (bookHeader.getVisibility() == View.VISIBLE) {
			intent.putExtra("book_title", getIntent().getStringExtra("book_title"));
		}

		startActivity(intent);
		finish();
	}

	@Override
	public void onDelete() {
		int message = R.string.confirm_dialog_delete_annotation;
		String text = getResources().getString(message);
		// Confirming runs onConfirm, which dismisses the dialog and then deletes.
		deleteDialog = new ConfirmDialog(this, text, this);
		deleteDialog.show();
	}
}
