/*
 * Shows a dialog with a single title and a close button. Closing notifies an optional callback and
 * then dismisses.
 */
package com.melvaren.scuolabook.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvaren.scuolabook.R;

public class AlertMessageDialog extends BaseDialog {
  private AlertDialogCallback listener;
  private View contentView;
  private TextView titleView;
  private Button closeButton;

  public AlertMessageDialog(Context context, String title) {
    super(context, R.layout.alert_dialog);

    contentView = findViewById(R.id.alert_dialog_content_view);
    titleView = (TextView)contentView.findViewById(R.id.alert_dialog_title);
    titleView.setText(title);

    closeButton = (Button)contentView.findViewById(R.id.alert_dialog_close_button);
    closeButton.setOnClickListener(this);
  }

  public void setListener(AlertDialogCallback listener) {
    this.listener = listener;
  }

  @Override
  public void onClick(View view) {
    // The callback runs before dismiss, and only if setListener was given a non-null listener.
    // Otherwise the button just dismisses.
    if(view.equals(closeButton)) {
      if(listener != null) {
        listener.onCloseClick();
      }
      dismiss();
    }
  }

  public static interface AlertDialogCallback {
    public void onCloseClick();
  }
}
