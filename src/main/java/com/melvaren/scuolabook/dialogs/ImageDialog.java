/*
 * Shows the media item's image full screen, loaded from its URL string, with a close button.
 */
package com.melvaren.scuolabook.dialogs;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.model.MediaItem;

public class ImageDialog extends BaseDialog {
  private ImageView imageView;
  private ImageButton closeButton;

  public ImageDialog(Context context, MediaItem image) {
    super(context, R.layout.image_dialog);

    imageView = (ImageView)findViewById(R.id.image);
    // The URL string is parsed into a Uri and the ImageView loads it directly, with no separate
    // download step here.
    imageView.setImageURI(Uri.parse(image.getUrl()));

    // This runs after setContentView, so the window fills the screen in both directions.
    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    closeButton = (ImageButton)findViewById(R.id.close);
    closeButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    if(view.equals(closeButton)) dismiss();
  }

}
