/*
 * Shows a message with yes and no choices and forwards a yes to the given ConfirmListener.
 */
package com.melvaren.scuolabook.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvaren.scuolabook.R;

public class ConfirmDialog extends BaseDialog {
  private View contentView;
  private TextView titleView;
  private Button yesButton;
  private Button noButton;
  private ImageButton closeButton;
  private ConfirmListener listener;

  public ConfirmDialog(Context context, String dialogMessage, ConfirmListener listener) {
    super(context, R.layout.confirm_dialog);

    this.listener = listener;
    contentView = findViewById(R.id.confirm_dialog_content_view);
    titleView = (TextView)contentView.findViewById(R.id.confirm_dialog_title);
    titleView.setText(dialogMessage);

    yesButton = (Button)contentView.findViewById(R.id.button_yes);
    noButton = (Button)contentView.findViewById(R.id.button_no);
    closeButton = (ImageButton)findViewById(R.id.confirm_dialog_close_button);
    closeButton.setOnClickListener(this);
    yesButton.setOnClickListener(this);
    noButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    // Close and no dismiss the dialog without notifying the listener. Yes only calls onConfirm, so
    // the dialog stays open unless the listener dismisses it.
    if(view.equals(closeButton) || view.equals(noButton)) dismiss();
    else if(view.equals(yesButton)) listener.onConfirm();
  }

  public static interface ConfirmListener {
    public void onConfirm();
  }
}
