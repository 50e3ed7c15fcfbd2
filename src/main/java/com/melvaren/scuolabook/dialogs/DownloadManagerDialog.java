/*
 * Offers a single go action. The go button calls the listener's onGo and then dismisses, while the
 * close button only dismisses.
 */
package com.melvaren.scuolabook.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.melvaren.scuolabook.R;

public class DownloadManagerDialog extends BaseDialog {
  private Button goButton;
  private ImageButton closeButton;
  private DownloadManagerListener listener;

  public DownloadManagerDialog(Context context, DownloadManagerListener listener) {
    super(context, R.layout.download_manager_dialog);

    this.listener = listener;

    goButton = (Button)findViewById(R.id.go_button);
    closeButton = (ImageButton)findViewById(R.id.close);

    closeButton.setOnClickListener(this);
    goButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    if(view.equals(closeButton)) {
      dismiss();
    }
    if(view.equals(goButton)) {
      // The listener passed to the constructor is used without a null check.
      listener.onGo();
      dismiss();
    }
  }

  public interface DownloadManagerListener {
    void onGo();
  }
}
