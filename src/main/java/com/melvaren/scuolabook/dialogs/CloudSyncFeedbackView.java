/*
 * Shows a temporary banner in a given container that says whether the cloud connection works.
 * showConnectionResult adds the inflated view, fades it in and schedules hide after five seconds.
 * hide fades the view out over one second and then removes it from the container. The dismiss
 * button calls hide early, and the scheduled hide still runs later.
 */
package com.melvaren.scuolabook.dialogs;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.storage.ViewUtils;

public class CloudSyncFeedbackView {
  private View feedbackView;
  private ImageView statusIcon;
  private TextView messageView;
  private ViewGroup parentView;

  public CloudSyncFeedbackView(final Context context, ViewGroup container) {
    this.parentView = container;
    // The view is inflated with no parent, so it is attached only when showConnectionResult adds
    // it to the container.
    this.feedbackView = LayoutInflater.from(context).inflate(R.layout.cloud_sync_feedback, null);

    statusIcon = (ImageView)feedbackView.findViewById(R.id.iv_connection);
    messageView = (TextView)feedbackView.findViewById(R.id.connection_message);

    feedbackView.findViewById(R.id.dismiss_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CloudSyncFeedbackView.this.hide();
      }
    });
  }

  public void hide() {
    AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
    fadeOut.setDuration(1000);
    fadeOut.setFillAfter(true);

    feedbackView.startAnimation(fadeOut);

    // Remove the view once the fade-out has finished
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        // Nothing is removed when no container was given.
        if(parentView == null || feedbackView == null) return;
        parentView.removeView(feedbackView);
      }
    }, 1000);
  }

  public void showSyncStatus(AccountSession accountSession) {
    // Counts as connected only if there is a session, its account exists and is logged in, and the
    // network is available. A null session counts as disconnected.
    boolean connected = accountSession != null && accountSession.getAccount() != null && accountSession.getAccount().isLoggedIn() && ViewUtils.isNetworkAvailable();
    showConnectionResult(connected);
  }

  public void showConnectionResult(Boolean connected) {
    statusIcon.setImageResource(connected ? R.drawable.connection_connected : R.drawable.connection_disconnected);
    messageView.setText(connected ? R.string.connection_message_success : R.string.connection_message_failed);

    if(parentView != null) parentView.addView(feedbackView);

    AlphaAnimation fadeIn = new AlphaAnimation(0f, 255f);
    fadeIn.setDuration(1000);
    fadeIn.setFillAfter(true);

    feedbackView.startAnimation(fadeIn);

    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        hide();
      }
    }, 5000);
  }
}
