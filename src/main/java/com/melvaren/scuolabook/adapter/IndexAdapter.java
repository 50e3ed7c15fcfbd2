/*
 * Lists bookmarks in index_item rows, with the bookmark label as the title and its page in the
 * page column. The page is named through the IdNameMap when one was given, and otherwise shown as
 * the plain number, so without a labeler page 12 shows as "12". Rows are recycled through an
 * IndexViewHolder kept in the view tag.
 */
package com.melvaren.scuolabook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.model.Bookmark;
import com.melvaren.scuolabook.model.IdNameMap;

import java.util.List;

public class IndexAdapter extends BaseAdapter
{
   private Context        context;
   private List<Bookmark> items;
   /**
    * May be null, in which case getView falls back to numeric pages.
    */
   private IdNameMap labeler;


   public IndexAdapter(Context context, List<Bookmark> items, IdNameMap labeler)
   {
      this.context = context;
      this.items = items;
      this.labeler = labeler;
   }

   @Override
   public int getCount()
   {
      return items.size();
   }

   @Override public Bookmark getItem(int position)
   {
      return items.get(position);
   }

   @Override public long getItemId(int position)
   {
      // Every row reports id 0.
      return 0;
   }

   @Override public View getView(int position, View convertView, ViewGroup parent)
   {
      Bookmark bookmark = getItem(position);
      IndexViewHolder holder;
      LayoutInflater inflater = LayoutInflater.from(context);

      if (convertView == null)
      {
         convertView = inflater.inflate(R.layout.index_item, parent, false);
         holder = new IndexViewHolder();
         holder.titleView = (TextView) convertView.findViewById(R.id.title);
         holder.pageView = (TextView) convertView.findViewById(R.id.page);
         convertView.setTag(holder);
      }
      else
      {
         holder = (IndexViewHolder) convertView.getTag();
      }

      holder.titleView.setText(bookmark.getLabel());
      IdNameMap labeler = this.labeler;
      TextView pageView = holder.pageView;
      int page = bookmark.getPage();
      // With a labeler, findName supplies the display text for the page number.
      pageView.setText(labeler != null ? labeler.findName(page) : String.valueOf(page));
      return convertView;
   }

   class IndexViewHolder
   {
      TextView titleView;
      TextView pageView;
   }

}
