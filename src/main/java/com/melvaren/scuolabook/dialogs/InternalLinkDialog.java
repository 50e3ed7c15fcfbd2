package com.melvaren.scuolabook.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.model.IdNameMap;

public class InternalLinkDialog extends BaseDialog {
  private int pageNumber;
  private View contentView;
  private TextView titleView;
  private Button goButton;
  private ImageButton closeButton;
  private InternalLinkListener listener;

  public InternalLinkDialog(Context context, IdNameMap pageMap, int pageNumber, InternalLinkListener listener) {
    super(context, R.layout.internal_link_dialog);

    this.pageNumber = pageNumber;
    this.listener = listener;

    contentView = findViewById(R.id.content);

    titleView = (TextView)contentView.findViewById(R.id.title);

    Resources resources = context.getResources();
    String linkDestination = resources.getString(R.string.internal_link_dialog_title);
    String pageFormat = resources.getString(R.string.page_number);
    String pageText = String.valueOf(pageNumber);

    // Replaces %page% with a bold label built through the page_number format. With a page map
    // it uses the name found for pageNumber, otherwise the number itself. For example, page 12
    // with no map gives "<b>" + String.format(page_number, "12") + "</b>". Html.fromHtml renders
    // the bold tag.
    linkDestination = linkDestination.replace("%page%", "<b>" + String.format(pageFormat, pageMap != null ? pageMap.findName(pageNumber) : pageText) + "</b>");
    titleView.setText(Html.fromHtml(linkDestination));

    goButton = (Button)contentView.findViewById(R.id.go_button);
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
      listener.onGoToPage(pageNumber);
      dismiss();
    }
  }

  public interface InternalLinkListener {
    void onGoToPage(int requestedPage);
  }
}
