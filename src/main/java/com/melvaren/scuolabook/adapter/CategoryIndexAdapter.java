/*
 * Lists the titles of the volumes in a TaskList using index_item rows, with the page column
 * hidden. A recycled row keeps its CategoryViewHolder in the view tag, so only the title needs
 * setting on reuse.
 */
package com.melvaren.scuolabook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.model.TaskList;
import com.melvaren.scuolabook.model.Volume;

public class CategoryIndexAdapter extends BaseAdapter
{
   /**
    * Held by reference and read on each getCount and getItem call.
    */
   TaskList volumes;
   Context  context;

   public CategoryIndexAdapter(Context context, TaskList volumes)
   {
      this.context = context;
      this.volumes = volumes;
   }

   @Override
   public int getCount()
   {
      return volumes.size();
   }

   @Override
   public Volume getItem(int position)
   {
      return volumes.get(position);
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
      Volume volume = getItem(position);
      CategoryViewHolder holder;
      LayoutInflater inflater = LayoutInflater.from(context);

      if (convertView == null)
      {
         convertView = inflater.inflate(R.layout.index_item, parent, false);
         holder = new CategoryViewHolder();
         holder.titleView = (TextView) convertView.findViewById(R.id.title);
         holder.pageView = (TextView) convertView.findViewById(R.id.page);
         // Hidden once when the row is inflated; nothing here shows it again, so recycled rows
         // keep it hidden.
         holder.pageView.setVisibility(View.GONE);
         convertView.setTag(holder);
      }
      else
      {
         holder = (CategoryViewHolder) convertView.getTag();
      }

      holder.titleView.setText(volume.getTitle());
      return convertView;
   }

   class CategoryViewHolder
   {
      TextView titleView;
      TextView pageView;
   }
}
