/*
 * Base for the app's dialogs. Each one gets a window with no title, the given layout and a
 * transparent background, and handles its own clicks as a View.OnClickListener.
 */
package com.melvaren.scuolabook.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

public abstract class BaseDialog extends Dialog implements View.OnClickListener {
  public BaseDialog(Context context, int contentViewId) {
    super(context);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(contentViewId);
    getWindow().setBackgroundDrawableResource(android.R.color.transparent);
  }
}
