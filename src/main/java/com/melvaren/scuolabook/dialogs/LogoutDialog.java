/*
 * Tells the user about a logout, showing a reason taken from the application instance and a single
 * OK button. Any click dismisses the dialog. The dismiss listener then calls onConfirmLogout, so
 * the listener runs however the dialog goes away, including when a back press cancels it.
 */
package com.melvaren.scuolabook.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.ScuolabookApplication;
import com.melvaren.scuolabook.model.UserAccount;

public class LogoutDialog extends BaseDialog {
  private TextView titleView;
  private Button cancelButton;
  private Button confirmButton;
  private ImageButton closeButton;

  public LogoutDialog(Context context, final LogoutListener listener, UserAccount account) {
    super(context, R.layout.logout_dialog);

    titleView = (TextView)findViewById(R.id.title);
    cancelButton = (Button)findViewById(R.id.cancel_button);
    confirmButton = (Button)findViewById(R.id.confirm_button);
    closeButton = (ImageButton)findViewById(R.id.close_button);

    // The title shows the logout reason from the application instance instead of the layout's text.
    String title = ScuolabookApplication.getInstance().getLogoutReason();
    titleView.setText(title);

    // Close and cancel are hidden, leaving OK as the only visible button. Their click listeners
    // are still set, but gone views cannot be clicked.
    closeButton.setVisibility(View.GONE);
    cancelButton.setVisibility(View.GONE);
    confirmButton.setText(android.R.string.ok);

    cancelButton.setOnClickListener(this);
    confirmButton.setOnClickListener(this);
    closeButton.setOnClickListener(this);

    setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        if(listener != null) listener.onConfirmLogout();
      }
    });
  }

  @Override
  public void onClick(View view) {
    // No view check is needed, because every registered button leads to the same dismiss.
    dismiss();
  }

  public static interface LogoutListener {
    public void onConfirmLogout();
  }
}
