/*
 * Shows a security advice that can only be closed with its button. The button stores the
 * acknowledgement in PreferenceStore, so later show calls do nothing.
 */
package com.melvaren.scuolabook.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.melvaren.scuolabook.PreferenceStore;
import com.melvaren.scuolabook.R;

public class SecurityAdviseDialog extends BaseDialog {
  PreferenceStore securityPreferences;
  Button securityButton;

  public SecurityAdviseDialog(Context context) {
    super(context, R.layout.security_advise_dialog);

    // A back press does not cancel the dialog, so the flag can only be set through the button.
    setCancelable(false);
    securityPreferences = new PreferenceStore(getContext());
    securityButton = (Button)findViewById(R.id.security_dialog_button);
    securityButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    if(view.equals(securityButton)) {
      securityPreferences.setSecurityOk(true);
      dismiss();
    }
  }

  // Shown only until the user has acknowledged the advice once
  @Override
  public void show() {
    if(securityPreferences.isSecurityOk()) return;
    super.show();
  }
}
