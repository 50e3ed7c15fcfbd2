/*
 * Lists the items of one chapter through an AssetAdapter. Tapping a row reports the chapter and
 * the row index to an ItemActionListener and closes the dialog.
 */
package com.melvaren.scuolabook.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.adapter.AssetAdapter;
import com.melvaren.scuolabook.menuview.listener.ItemActionListener;
import com.melvaren.scuolabook.model.Chapter;

public class ListViewDialog extends BaseDialog implements AdapterView.OnItemClickListener {
  private ListView listView;
  private AssetAdapter adapter;
  private ItemActionListener listener;
  private Chapter chapter;

  public ListViewDialog(Context context, Chapter chapter, ItemActionListener listener) {
    super(context, R.layout.list_view_dialog);

    this.chapter = chapter;
    this.listener = listener;

    listView = (ListView)findViewById(R.id.content);
    // The adapter receives chapter.getItems(), so itemIndex in onItemClick is a position in that
    // list.
    adapter = new AssetAdapter(context, chapter.getItems());
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(this);
  }

  /**
   * Required by BaseDialog's click interface. No buttons are wired to it, so nothing is handled.
   */
  @Override
  public void onClick(View view) {
  }

  @Override
  public void onItemClick(AdapterView<?> adapterView, View view, int itemIndex, long id) {
    // Reports the tapped position in the chapter and then always closes. With no listener set, it
    // only closes.
    if(listener != null) listener.onItemPositionChanged(chapter, itemIndex);
    dismiss();
  }
}
