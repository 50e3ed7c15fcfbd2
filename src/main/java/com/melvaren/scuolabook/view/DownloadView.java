/*
 * Row that shows one downloadable entry and its buttons; subclasses supply the layout, the archive
 * dialog title and bind. bind is expected to call setup, which fills the description and size and
 * then lets applyState pick one of three states: disabled, waiting to download, or ready. Each
 * state goes through setState, which dims or undims the description and shows or hides each
 * button, progress bar and cancel control together. Clicks are turned into calls on the
 * DownloadViewListener given to setup; the archive button first asks for confirmation, and
 * onConfirm reports it.
 */
package com.melvaren.scuolabook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.dialogs.ConfirmDialog;
import com.melvaren.scuolabook.listener.DownloadViewListener;
import com.melvaren.scuolabook.model.BookEntry;

public abstract class DownloadView extends RelativeLayout implements
		View.OnClickListener, ConfirmDialog.ConfirmListener {

	private TextView descriptionView;
	private TextView sizeView;
	private Button downloadButton;
	private Button updateButton;
	private Button archiveButton;
	private Button cancelButton;
	private TextView cancelProgressText;

	private ProgressBar progressBar;
	private ProgressBar horizontalProgressBar;

	/**
	 * Set by setup; onClick and onConfirm dereference it, so clicks before setup fail.
	 */
	private DownloadViewListener downloadController;
	private ConfirmDialog confirmDialog;

	public DownloadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public DownloadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public DownloadView(Context context) {
		super(context);
		initViews();
	}

	/**
	 * A hidden button also loses its listener, so a stale tap on it reports nothing. INVISIBLE
	 * keeps its space in the layout.
	 */
	private void setButtonVisible(Button button, boolean selected) {
		if (selected) {
			button.setVisibility(VISIBLE);
			button.setOnClickListener(this);
		} else {
			button.setVisibility(INVISIBLE);
			button.setOnClickListener(null);
		}
	}

	private void setArchiveVisible(boolean selected) {
		setButtonVisible(archiveButton, selected);
	}

	private void setCancelVisible(boolean selected) {
		setButtonVisible(cancelButton, selected);
	}

	private void setCancelProgressVisible(boolean selected) {
		cancelProgressText.setVisibility(selected ? VISIBLE : INVISIBLE);
	}

	private void setDownloadVisible(boolean selected) {
		setButtonVisible(downloadButton, selected);
	}

	private void setProgressVisible(boolean selected) {
		if (selected) {
			progressBar.setVisibility(VISIBLE);
			horizontalProgressBar.setVisibility(VISIBLE);
			// Each time progress is shown the horizontal bar restarts at 0.
			horizontalProgressBar.setProgress(0);
		} else {
			progressBar.setVisibility(INVISIBLE);
			horizontalProgressBar.setVisibility(INVISIBLE);
		}
	}

	private void initViews() {
		// The subclass layout is inflated into this view, so every findViewById below depends on
		// those ids existing in it.
		getLayoutInflater().inflate(getLayoutId(), this, true);

		descriptionView = (TextView) findViewById(R.id.description_text_view);
		sizeView = (TextView) findViewById(R.id.megabyte_text_view);
		cancelProgressText = (TextView) findViewById(R.id.cancel_action_progress);
		downloadButton = (Button) findViewById(R.id.download_button);
		archiveButton = (Button) findViewById(R.id.archive_button);
		updateButton = (Button) findViewById(R.id.update_button);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		horizontalProgressBar = (ProgressBar) findViewById(R.id.progress_bar_horizontal);
		cancelButton = ((Button) findViewById(R.id.cancel_action_button));
		// The cancel listener is attached here as well as by setButtonVisible, so cancel responds
		// even before any setState call.
		cancelButton.setOnClickListener(this);
	}

	private void setUpdateVisible(boolean visible) {
		setButtonVisible(updateButton, visible);
	}

	private LayoutInflater getLayoutInflater() {
		return (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	protected abstract int getLayoutId();

	protected String resString(int id) {
		return getResources().getString(id);
	}

	public void resetState() {
		// Disabled state: dimmed description, every button and progress indicator hidden.
		setState(0.5f, false, false, false, false, false);
	}

	/**
	 * alpha applies to the description text only; the flags are applied in one pass so no earlier
	 * state's control stays visible.
	 */
	protected void setState(float alpha, boolean downloadVisible,
			boolean archiveVisible, boolean updateVisible,
			boolean cancelVisible, boolean progressVisible) {

		descriptionView.setAlpha(alpha);

		setCancelVisible(cancelVisible);
		setDownloadVisible(downloadVisible);
		setUpdateVisible(updateVisible);
		setArchiveVisible(archiveVisible);
		setProgressVisible(progressVisible);
	}

	public abstract void bind(BookEntry bookFileEntry, DownloadViewListener controller);

	protected void setup(String description, float sizeMb,
			boolean visible,
			boolean available, boolean downloaded, boolean complete,
			DownloadViewListener controller) {
		downloadController = controller;
		descriptionView.setText(description);
		setVisibility(visible ? VISIBLE : GONE);

		// A size of zero or less hides the size label; the label is not made visible again by this
		// method.
		if (sizeMb > 0) {
			String mByte = getContext().getResources().getString(
					R.string.megabyte);
			String size = String.format(mByte, sizeMb);
			sizeView.setText(size);
		} else {
			sizeView.setVisibility(GONE);
		}
		// setup always ends here, so every bound row is left in one of the three states.
		applyState(available, downloaded, complete);
	}

	public void showReady(boolean complete) {
		// The update button is shown when the entry is not complete. Archive is always shown in
		// this state.
		setState(1.0f, false, true, !complete, false, false);
	}

	/**
	 * Unavailable gives the disabled state whatever the other flags are; downloaded picks ready,
	 * otherwise the loading state with only the download button. The cancel-in-progress text is
	 * hidden in every case.
	 */
	public void applyState(boolean available, boolean downloaded,
			boolean complete) {
		if (!available) {
			resetState();
		} else {
			if (downloaded) {
				showReady(complete);
			} else {
				showLoadingState();
			}
		}
		setCancelProgressVisible(false);
	}

	/**
	 * The cancel button is not changed here or in enableButtons.
	 */
	public void disableButtons() {
		downloadButton.setEnabled(false);
		archiveButton.setEnabled(false);
		updateButton.setEnabled(false);
	}

	public void setProgress(int percentage) {
		horizontalProgressBar.setProgress(percentage);
	}

	public void enableButtons() {
		downloadButton.setEnabled(true);
		archiveButton.setEnabled(true);
		updateButton.setEnabled(true);
	}

	/**
	 * Dimmed state while a cancel is under way: both progress bars and the cancel button are
	 * shown, other buttons hidden.
	 */
	public void showCancelProgress() {
		setState(0.5f, false, false, false, true, true);
	}

	@Override
	public void onClick(View view) {
		// Download reports onDownloadResumed and update reports onDownloadCompleted; archive
		// reports nothing until the dialog is confirmed.
		if (view.equals(downloadButton)) {
			downloadController.onDownloadResumed(this);
		} else if (view.equals(archiveButton)) {
			confirmDialog = new ConfirmDialog(getContext(), getConfirmDialogTitle(), this);
			confirmDialog.show();
		} else if (view.equals(updateButton)) {
			downloadController.onDownloadCompleted(this);
		} else if (view.equals(cancelButton)) {
			// The cancel button hides itself and the progress text appears before the listener is
			// told, so a second tap cannot repeat the cancel.
			setCancelProgressVisible(true);
			setCancelVisible(false);
			downloadController.onDownloadCancelled(this);
		}
	}

	@Override
	public void onConfirm() {
		// confirmDialog is the one created by the last archive click; onConfirm assumes that click
		// happened.
		confirmDialog.dismiss();
		downloadController.onDownloadPaused(this);
	}

	public void showLoadingState() {
		setState(0.5f, true, false, false, false, false);
	}

	protected abstract String getConfirmDialogTitle();

	/**
	 * Null until the archive button has been clicked once.
	 */
	public ConfirmDialog getConfirmDialog() {
		return confirmDialog;
	}

}
