package com.melvaren.scuolabook.dialogs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.auth.DownloadService;
import com.melvaren.scuolabook.listener.BookListener;
import com.melvaren.scuolabook.model.BookFile;
import com.melvaren.scuolabook.model.DrawingAnnotation;
import com.melvaren.scuolabook.model.MediaItem;
import com.melvaren.scuolabook.model.Section;
import com.melvaren.scuolabook.model.TaskList;

/**
 * Registers with the DownloadService as a BookListener so the result of the fetch reaches
 * onDownloadUrl.
 */
public class DownloadDialog extends BaseDialog implements BookListener {
  private View contentView;
  private TextView titleView;
  private Button downloadButton;
  private ImageButton closeButton;
  private MediaItem contentItem;
  private DownloadService contentManager;
  private DownloadListener listener;

  public DownloadDialog(Context context, DownloadService contentManager, MediaItem contentItem, DownloadListener listener) {
    super(context, R.layout.download_dialog);

    this.contentItem = contentItem;
    this.contentManager = contentManager;
    this.listener = listener;

    // Registration happens before the buttons are wired, so a fetch started from this dialog can
    // always report back to it.
    contentManager.addListener(this);

    contentView = findViewById(R.id.content);

    titleView = (TextView)contentView.findViewById(R.id.title);
    titleView.setText(contentItem.getDisplayTitle());

    downloadButton = (Button)contentView.findViewById(R.id.download_button);
    closeButton = (ImageButton)findViewById(R.id.close);

    closeButton.setOnClickListener(this);
    downloadButton.setOnClickListener(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    // A closed dialog leaves the service. The removal waits for the next main-thread turn, since
    // onDownloadUrl closes the dialog while the service walks its listeners.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        contentManager.removeListener(DownloadDialog.this);
      }
    });
  }

  @Override
  public void onPageChanged(int newPage) {

  }

  // Only this callback is handled: it hands the result to the listener and closes the dialog
  @Override
  public void onDownloadUrl(String downloadUrl) {
    listener.onDownloadRequested(downloadUrl);
    dismiss();
  }

  @Override
  public void onDrawingDownloaded(DrawingAnnotation annotation) {

  }

  @Override
  public void onAssetsDownloaded(Section subject) {

  }

  @Override
  public void onBookSelected(BookFile book) {

  }

  @Override
  public void onErrorMessage(String label) {

  }

  @Override
  public void onNameChanged(String newName) {

  }

  @Override
  public void onFinish() {
  }

  @Override
  public void onRequestCancelled() {

  }

  @Override
  public void onListLoaded(TaskList taskList) {

  }

  @Override
  public void onClick(View view) {
    // Close and download are tested separately; a clicked view can match at most one of them.
    if(view.equals(closeButton)) {
      dismiss();
    }

    if(view.equals(downloadButton)) {
      // Only starts the fetch. The dialog stays open until the service calls onDownloadUrl.
      contentManager.fetchAsync(contentItem.getUrl());
    }
  }

  public interface DownloadListener {
    void onDownloadRequested(String downloadUrl);
  }
}
