/*
 * Text field for an annotation's label that shows embedded images inline. setAnnotation must come
 * first: it loads the text, finds the embeds in it and applies them, and insertEmbedded needs the
 * annotation it stores. Embeds that are not yet loaded are retried on a 5 second timer until all
 * report loaded, and that timer is cancelled when a new annotation is set or the view is detached.
 */
package com.melvaren.scuolabook.view;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.util.AttributeSet;
import android.widget.EditText;

import com.melvaren.scuolabook.builder.EmbedExtractor;
import com.melvaren.scuolabook.model.ImageEmbed;
import com.melvaren.scuolabook.model.ImageEmbedList;
import com.melvaren.scuolabook.model.ScoreEntry;

public class EditTextWithImage extends EditText {
	
	/**
	 * Replaced by setAnnotation and added to by insertEmbedded; refreshFiles walks it each time it
	 * runs.
	 */
	private ImageEmbedList embeddedFiles = new ImageEmbedList();
	private ScoreEntry annotation;
	private final Handler handler = new Handler();

	public EditTextWithImage(Context context) {
		super(context);
	}

	public EditTextWithImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextWithImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void refreshFiles(final boolean fullSize)
	{
		final Editable text = getText();
		boolean allLoaded = true;
		for(ImageEmbed e : embeddedFiles) {
			// Each embed is reapplied every pass, including those already loaded.
			e.applyTo(text, fullSize);
			allLoaded = allLoaded && e.isLoaded();
		}
		
		// Retries every 5 s for as long as any embed is still unloaded, with no limit, until the view
		// is detached. The handler uses the looper of the thread that made the view.
		if(!allLoaded) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshFiles(fullSize);
				}
			}, 5000);
		}
	}
	
	public void insertEmbedded(String imagePath, boolean fullSize) {
		// Needs the annotation from setAnnotation for the user name and annotation id.
		ImageEmbed embedded = new ImageEmbed(annotation.getUser().getName(), annotation.getAnnotationId(), imagePath);
		int start = getSelectionStart();
		int end = getSelectionEnd();
		// The tag replaces the current selection, or is inserted at the cursor when nothing is
		// selected.
		Editable text = getText().replace(start, end, embedded.getEmbedTag());
		embedded.applyTo(text, fullSize);
		setSelection(text.length());
		embeddedFiles.add(embedded);
	}
	
	public ImageEmbedList getEmbeddedFiles()
	{
		return embeddedFiles;
	}

	public void setAnnotation(ScoreEntry annotation, boolean fullSize) {
		this.annotation = annotation;
		setText(annotation.getLabel());
		EmbedExtractor builder = new EmbedExtractor();
		embeddedFiles = builder.findEmbeds(annotation);
		
		// Cancels any retry still pending for the previous annotation before starting a fresh
		// refresh.
		handler.removeCallbacksAndMessages(null);
		refreshFiles(fullSize);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the pending retry, so the loop in refreshFiles ends with the view.
		handler.removeCallbacksAndMessages(null);
	}
}
