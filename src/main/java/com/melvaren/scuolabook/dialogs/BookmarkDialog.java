/*
 * Asks for a bookmark label and passes the typed text to the hosting context on confirm. Close and
 * cancel just dismiss.
 */
package com.melvaren.scuolabook.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.melvaren.scuolabook.R;

public class BookmarkDialog extends BaseDialog {
  private EditText labelText;
  private Button cancelButton;
  private Button confirmButton;
  private ImageButton closeButton;
  private BookmarkListener listener;

  public BookmarkDialog(Context context) {
    super(context, R.layout.bookmark_dialog);

    // The context must implement BookmarkListener, or this cast throws ClassCastException while
    // the dialog is being built.
    listener = (BookmarkListener)context;

    labelText = (EditText)findViewById(R.id.bookmark_label_text);

    cancelButton = (Button)findViewById(R.id.cancel_button);
    confirmButton = (Button)findViewById(R.id.confirm_button);

    closeButton = (ImageButton)findViewById(R.id.bookmark_dialog_close_button);

    cancelButton.setOnClickListener(this);
    confirmButton.setOnClickListener(this);
    closeButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    if(view.equals(closeButton) || view.equals(cancelButton)) dismiss();
    else if(view.equals(confirmButton)) {
      // The text is passed exactly as typed, possibly empty, with no trimming.
      listener.onBookmarkConfirmed(labelText.getText().toString());
      dismiss();
    }
  }

  public static interface BookmarkListener {
    public void onBookmarkConfirmed(String label);
  }
}
