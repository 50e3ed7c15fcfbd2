/*
 * Groups annotations into one section per book. update clears the old sections, walks the
 * SectionMap and adds an AnnotationAdapter for each entry, titled with the book's title. Rows
 * inside use mode 1, so each row shows its age bucket as its header. Sections appear in the map's
 * iteration order.
 */
package com.melvaren.scuolabook.adapter;

import android.content.Context;
import android.content.res.Resources;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.auth.BookLibrary;
import com.melvaren.scuolabook.listener.ItemSelectListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.EntryList;
import com.melvaren.scuolabook.model.SectionMap;

import java.util.Iterator;
import java.util.Map;

public class AnnotationSubjectAdapter extends SectionedAdapter
{
   private Context         context;
   private Resources       resources;
   private BookLibrary store;

   public AnnotationSubjectAdapter(Context context, BookLibrary store)
   {
      super(context, R.layout.index_header_annotation);
      this.context = context;
      this.resources = context.getResources();
      this.store = store;
   }

   private void addSection(ItemSelectListener listener, String category, EntryList annotations, String highlight)
   {
      AnnotationAdapter adapter = new AnnotationAdapter(context, listener, annotations, store, 1, highlight);
      headers.add(category);
      sections.put(category, adapter);
   }

   public void update(ItemSelectListener listener, SectionMap sectionMap, String highlight)
   {
      clearSections();
      // A null or empty map leaves no sections after the clear above.
      if (sectionMap != null && !sectionMap.isEmpty())
      {
         Iterator<Map.Entry<BookEntry, EntryList>> it = sectionMap.entrySet().iterator();
         while (it.hasNext())
         {
            Map.Entry<BookEntry, EntryList> pair = it.next();
            BookEntry section = pair.getKey();
            String label;
            // A null book key collects entries that have no book, and its section is titled with
            // the "other" string.
            if (section != null)
            {
               label = section.getTitle();
            }
            else
            {
               label = resources.getString(R.string.annotation_other);
            }

            // This is the same list as pair.getValue(), looked up again by key.
            EntryList entryList = sectionMap.get(section);
            addSection(listener, label, entryList, highlight);
         }
      }
   }
}
