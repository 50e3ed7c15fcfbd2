/*
 * Collects an e-mail and password and hands them to a LoginDialogListener, replacing the form with
 * a progress view until showError brings the form back with a message. The other buttons close the
 * dialog, ask the listener for the alternative login, or open the forgot-password or register page
 * through an ACTION_VIEW intent. Touches outside do not cancel the dialog; they hide the soft
 * keyboard.
 */
package com.melvaren.scuolabook.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvaren.scuolabook.R;

public class LoginDialog extends BaseDialog {
  private LoginDialogListener listener;

  ImageButton closeButton;
  View progressView;
  View contentView;
  TextView errorMessageView;

  EditText emailField;
  EditText passwordField;

  Button loginButton;
  View zainoLoginButton;

  TextView forgotPasswordView;
  Button registerButton;

  public LoginDialog(Context context, LoginDialogListener listener) {
    super(context, R.layout.login_dialog);

    this.listener = listener;

    closeButton = (ImageButton)findViewById(R.id.close_button);

    progressView = findViewById(R.id.progress_view);
    contentView = findViewById(R.id.content_view);
    errorMessageView = (TextView)contentView.findViewById(R.id.login_error_message);

    emailField = (EditText)contentView.findViewById(R.id.email_edit_text);
    passwordField = (EditText)contentView.findViewById(R.id.password_edit_text);
    loginButton = (Button)contentView.findViewById(R.id.login_button);
    zainoLoginButton = contentView.findViewById(R.id.login_with_zaino_button);

    // This view is looked up on the whole dialog, not inside contentView like the other form
    // views.
    forgotPasswordView = (TextView)findViewById(R.id.forgot_password);
    registerButton = (Button)contentView.findViewById(R.id.register_button);

    closeButton.setOnClickListener(this);
    loginButton.setOnClickListener(this);
    zainoLoginButton.setOnClickListener(this);

    forgotPasswordView.setOnClickListener(this);
    registerButton.setOnClickListener(this);

    setCanceledOnTouchOutside(false);
  }

  /**
   * Restores the form, hides the progress view and shows the message. The fields keep what was
   * typed, so the user can correct them and retry.
   */
  public void showError(String message) {
    contentView.setVisibility(View.VISIBLE);
    progressView.setVisibility(View.GONE);
    errorMessageView.setText(message);
  }

  @Override
  public void onClick(View view) {
    if(view.equals(closeButton)) {
      dismiss();
      return;
    }

    if(view.equals(loginButton)) {
      // Every space is removed from the e-mail, not only leading and trailing ones. The password
      // is sent as typed.
      String email = emailField.getText().toString().replaceAll(" ", "");
      String password = passwordField.getText().toString();
      contentView.setVisibility(View.INVISIBLE);
      progressView.setVisibility(View.VISIBLE);
      // The dialog stays open with the progress view showing, and only showError here brings the
      // form back.
      listener.onClickLogin(email, password);
      return;
    }

    // No fields are read here. The listener only receives the request to show the other login
    // flow.
    if(view.equals(zainoLoginButton)) {
      listener.showZainoDigitaleLogin();
      return;
    }

    // Only the forgot-password and register views reach this point, since every other registered
    // view returns earlier. Each one takes its link from string resources.
    String url = "";
    Resources resources = getContext().getResources();

    if(view.equals(forgotPasswordView)) {
      url = resources.getString(R.string.forgot_password_link);
    } else if(view.equals(registerButton)) {
      url = resources.getString(R.string.register_link);
    }

    // The intent is started with the dialog's context, and the dialog itself is not dismissed.
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(url));
    getContext().startActivity(intent);
  }

  // Hides the soft keyboard when the touch falls outside the dialog
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    Rect dialogBounds = new Rect();
    getWindow().getDecorView().getHitRect(dialogBounds);
    if (!dialogBounds.contains((int)event.getX(), (int)event.getY())) {
      InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
      imm.hideSoftInputFromWindow(passwordField.getWindowToken(), 0);
    }
    return super.onTouchEvent(event);
  }

  public static interface LoginDialogListener {
    public void onClickLogin(String username, String password);

    public void showZainoDigitaleLogin();
  }
}
