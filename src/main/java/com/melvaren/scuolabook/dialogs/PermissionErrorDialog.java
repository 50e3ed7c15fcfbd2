/*
 * Reports a permission error. Both the close button and the OK button notify an optional
 * PermissionListener and then dismiss.
 */
package com.melvaren.scuolabook.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.melvaren.scuolabook.R;

public class PermissionErrorDialog extends BaseDialog {
  private PermissionListener listener;
  private ImageButton closeButton;
  private Button okButton;

  public PermissionErrorDialog(Context context) {
    super(context, R.layout.error_permission_dialog);

    closeButton = (ImageButton)findViewById(R.id.close_button);
    closeButton.setOnClickListener(this);

    okButton = (Button)findViewById(R.id.permission_dialog_button);
    okButton.setOnClickListener(this);
  }

  public void setListener(PermissionListener listener) {
    this.listener = listener;
  }

  @Override
  public void onClick(View view) {
    // Both branches do the same work. The listener is skipped when setListener was never called or
    // was given null.
    if(view.equals(closeButton)) {
      if(listener != null) {
        listener.onAcknowledged();
      }
      dismiss();
    }
    if(view.equals(okButton)) {
      if(listener != null) {
        listener.onAcknowledged();
      }
      dismiss();
    }
  }

  @Override
  public void show() {
    // Only delegates to Dialog.show and adds no behaviour.
    super.show();
  }

  public static interface PermissionListener {
    public void onAcknowledged();
  }
}
