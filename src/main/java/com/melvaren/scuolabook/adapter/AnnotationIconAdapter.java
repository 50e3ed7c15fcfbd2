/*
 * Adapter over an EntryList of ScoreEntry items that draws each item as an AnnotationIconView.
 * Every mutator changes the list, then calls notifyDataSetChanged so the attached view redraws.
 */
package com.melvaren.scuolabook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.model.EntryList;
import com.melvaren.scuolabook.model.ScoreEntry;
import com.melvaren.scuolabook.view.AnnotationIconView;

public class AnnotationIconAdapter extends BaseAdapter
{
   private Context      context;
   /**
    * Starts empty; setItems swaps in the caller's own list, so later add and remove calls change
    * that list.
    */
   private EntryList items = new EntryList();

   public AnnotationIconAdapter(Context context)
   {
      this.context = context;
   }

   /**
    * index must be an existing position; removing and then inserting at the same index puts the
    * new entry where the old one was.
    */
   public void replaceAt(int index, ScoreEntry annotation)
   {
      items.remove(index);
      items.add(index, annotation);
      notifyDataSetChanged();
   }

   public void addItem(ScoreEntry annotation)
   {
      if (items.isEmpty())
      {
         items.clear();
      }
      items.add(annotation);
      notifyDataSetChanged();
   }

   public void setItems(EntryList annotations)
   {
      items = annotations;
      notifyDataSetChanged();
   }

   public void removeItem(ScoreEntry annotation)
   {
      // Removes by entry, not by position.
      items.remove(annotation);
      notifyDataSetChanged();
   }

   @Override
   public int getCount()
   {
      return items.size();
   }

   @Override
   public ScoreEntry getItem(int position)
   {
      return items.get(position);
   }

   @Override
   public long getItemId(int position)
   {
      // Ids are the positions themselves.
      return position;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      LayoutInflater inflater = LayoutInflater.from(context);
      View layout = inflater.inflate(R.layout.annotation_icon, parent, false);
      ScoreEntry annotation = getItem(position);
      // A new AnnotationIconView is built on every call, and convertView is never reused.
      return new AnnotationIconView(context, annotation);
   }
}
