/*
 * Shows ElementItem entries in index_item rows with the icon column made visible: the icon
 * resource, the description as the title and the label in the page column. A recycled row reuses
 * its IconIndexViewHolder from the view tag, and all three fields are set again because the row
 * may have shown another item.
 */
package com.melvaren.scuolabook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.model.ElementItem;

import java.util.List;

public class IconIndexAdapter extends BaseAdapter
{

   /**
    * Held by reference, not copied; getCount and getItem read the caller's list directly.
    */
   List<ElementItem> items;
   Context context;

   public IconIndexAdapter(Context context, List<ElementItem> items)
   {
      this.context = context;
      this.items = items;
   }

   @Override
   public int getCount()
   {
      return items.size();
   }

   @Override
   public ElementItem getItem(int position)
   {
      return items.get(position);
   }

   @Override
   public long getItemId(int position)
   {
      // Every row reports id 0.
      return 0;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      ElementItem item = getItem(position);
      IconIndexViewHolder holder;
      LayoutInflater inflater = LayoutInflater.from(context);

      if (convertView == null)
      {
         convertView = inflater.inflate(R.layout.index_item, parent, false);
         holder = new IconIndexViewHolder();
         holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
         // Made visible once when the row is inflated; nothing here hides it, so reused rows keep
         // it visible.
         holder.iconView.setVisibility(View.VISIBLE);
         holder.titleView = (TextView) convertView.findViewById(R.id.title);
         holder.pageView = (TextView) convertView.findViewById(R.id.page);
         convertView.setTag(holder);
      }
      else
      {
         holder = (IconIndexViewHolder) convertView.getTag();
      }

      holder.iconView.setImageResource(item.getIconRes());
      holder.titleView.setText(item.getDescription());
      // String.valueOf turns the label into text whatever its type.
      holder.pageView.setText(String.valueOf(item.getLabel()));

      return convertView;
   }

   class IconIndexViewHolder
   {
      ImageView iconView;
      TextView  titleView;
      TextView  pageView;
   }
}
