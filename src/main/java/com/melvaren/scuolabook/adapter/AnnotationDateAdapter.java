/*
 * Groups annotations into sections by age. update clears the old sections, then adds one
 * AnnotationAdapter for each age bucket present in the DirectionMap, always in the order today,
 * this week, this month, other. Rows inside use mode 0, so their header line shows the entry's
 * book title. The headers list and sections map filled here come from SectionedAdapter.
 */
package com.melvaren.scuolabook.adapter;

import android.content.Context;
import android.content.res.Resources;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.auth.BookLibrary;
import com.melvaren.scuolabook.listener.ItemSelectListener;
import com.melvaren.scuolabook.model.DirectionMap;
import com.melvaren.scuolabook.model.EntryList;

public class AnnotationDateAdapter extends SectionedAdapter
{
   private Context         context;
   private Resources       resources;
   private BookLibrary store;

   public AnnotationDateAdapter(Context context, BookLibrary store)
   {
      super(context, R.layout.index_header_annotation);
      this.context = context;
      this.resources = context.getResources();
      this.store = store;

   }

   private void addSection(ItemSelectListener listener, String category, EntryList annotations, String highlight)
   {
      // The category string is both the header that is shown and the key for this section's
      // adapter.
      AnnotationAdapter adapter = new AnnotationAdapter(context, listener, annotations, store, 0, highlight);
      headers.add(category);
      sections.put(category, adapter);
   }

   public void update(ItemSelectListener listener, DirectionMap directionMap, String highlight)
   {
      // Clearing first means a null or empty map leaves the list empty instead of showing the
      // previous sections.
      clearSections();
      if (directionMap == null || directionMap.isEmpty())
      {
         return;
      }

      // A bucket missing from the map gets no section, so no empty header is shown.
      if (directionMap.containsKey(EntryList.AgeBucket.TODAY))
      {
         addSection(listener, resources.getString(R.string.annotation_today), directionMap.get(EntryList.AgeBucket.TODAY), highlight);
      }
      if (directionMap.containsKey(EntryList.AgeBucket.THIS_WEEK))
      {
         addSection(listener, resources.getString(R.string.annotation_week), directionMap.get(EntryList.AgeBucket.THIS_WEEK), highlight);
      }
      if (directionMap.containsKey(EntryList.AgeBucket.THIS_MONTH))
      {
         addSection(listener, resources.getString(R.string.annotation_month), directionMap.get(EntryList.AgeBucket.THIS_MONTH), highlight);
      }
      if (directionMap.containsKey(EntryList.AgeBucket.OTHER))
      {
         addSection(listener, resources.getString(R.string.annotation_other), directionMap.get(EntryList.AgeBucket.OTHER), highlight);
      }
   }
}
