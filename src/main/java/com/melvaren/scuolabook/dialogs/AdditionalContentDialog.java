/*
 * Shows a dialog with the title, subtitle and description of a media item's first asset, and hides
 * the title or subtitle view when the asset lacks that text. The close button dismisses it.
 */
package com.melvaren.scuolabook.dialogs;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.model.MediaAsset;
import com.melvaren.scuolabook.model.MediaItem;

public class AdditionalContentDialog extends BaseDialog {
  private View contentView;
  private TextView titleView;
  private TextView subtitleView;
  private TextView descriptionView;
  private ImageButton closeButton;

  public AdditionalContentDialog(Context context, MediaItem mediaItem) {
    super(context, R.layout.additional_content_dialog);

    MediaAsset mediaAsset = mediaItem.getFirstAsset();

    contentView = findViewById(R.id.content);

    titleView = (TextView)contentView.findViewById(R.id.title);
    subtitleView = (TextView)contentView.findViewById(R.id.subtitle);
    descriptionView = (TextView)contentView.findViewById(R.id.description);

    // When the asset has both a title and a subtitle, the title's bottom margin is set to zero so
    // the two lines sit together. A title on its own keeps the layout's margin.
    if(mediaAsset.hasTitle()) {
      titleView.setText(mediaAsset.getTitle());
      if(mediaAsset.hasSubtitle()) {
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)titleView.getLayoutParams();
        marginParams.bottomMargin = 0;
        titleView.setLayoutParams(marginParams);
      }
    } else {
      titleView.setVisibility(View.GONE);
    }

    if(mediaAsset.hasSubtitle()) {
      subtitleView.setText(mediaAsset.getSubtitle());
    } else {
      subtitleView.setVisibility(View.GONE);
    }

    // The description is set every time, without the visibility check that the title and subtitle
    // get.
    descriptionView.setText(mediaAsset.getDescription());

    closeButton = (ImageButton)findViewById(R.id.close);

    closeButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    if(view.equals(closeButton)) dismiss();
  }
}
