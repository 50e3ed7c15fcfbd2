/*
 * Asks the user to confirm logout and names the account in the title. Confirm calls the listener
 * and dismisses, while close and cancel only dismiss.
 */
package com.melvaren.scuolabook.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.model.UserAccount;

public class LogoutConfirmDialog extends BaseDialog {
  private TextView titleView;
  private Button cancelButton;
  private Button confirmButton;
  private ImageButton closeButton;
  private LogoutDialogListener listener;

  public LogoutConfirmDialog(Context context, LogoutDialogListener listener, UserAccount account) {
    super(context, R.layout.logout_dialog);

    this.listener = listener;
    // LogoutDialog uses the same logout_dialog layout but hides the close and cancel buttons.
    titleView = (TextView)findViewById(R.id.title);
    cancelButton = (Button)findViewById(R.id.cancel_button);
    confirmButton = (Button)findViewById(R.id.confirm_button);
    closeButton = (ImageButton)findViewById(R.id.close_button);

    // The layout's title text is a template, and %username% is replaced with the account's name.
    // The account must not be null.
    String title = titleView.getText().toString();
    // A title without the %username% placeholder is set back unchanged.
    if(title != null) {
      title = title.replace("%username%", account.getName());
      titleView.setText(title);
    }

    cancelButton.setOnClickListener(this);
    confirmButton.setOnClickListener(this);
    closeButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    if(view.equals(closeButton) || view.equals(cancelButton)) dismiss();
    else if(view.equals(confirmButton)) {
      // The listener is notified before dismiss and is used without a null check.
      listener.onConfirmLogout();
      dismiss();
    }
  }

  public static interface LogoutDialogListener {
    public void onConfirmLogout();
  }
}
