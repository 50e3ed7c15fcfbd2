/*
 * Binds a list of ScoreEntry items to annotation_item rows, showing each entry's text with the
 * search term in bold, its page and an optional header. getView takes a recycled row's
 * AnnotationViewHolder from the view tag when there is one and rebinds it to the current entry.
 * The holder is also the row's click listener and hands its entry to the ItemSelectListener. The
 * page name comes from the BookLibrary's IdNameMap for the entry's book, and mode decides what the
 * header shows.
 */
package com.melvaren.scuolabook.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.auth.BookLibrary;
import com.melvaren.scuolabook.listener.ItemSelectListener;
import com.melvaren.scuolabook.model.EntryList;
import com.melvaren.scuolabook.model.IdNameMap;
import com.melvaren.scuolabook.model.ScoreEntry;

public class AnnotationAdapter extends BaseAdapter
{
   private Context          context;
   private ItemSelectListener listener;
   private EntryList annotations;
   private BookLibrary  store;
   /**
    * Decides the header text in headerLabel; any value other than 0 or 1 gives an empty header,
    * which hides the description row.
    */
   private int              mode;
   /**
    * The term wrapped in <strong> in each row's text; it must be non-null, because showText calls
    * contains on it.
    */
   private String           highlight;

   public AnnotationAdapter(Context context, ItemSelectListener listener, EntryList annotations, BookLibrary store, int mode, String highlight)
   {
      this.context = context;
      this.listener = listener;
      this.annotations = annotations;
      this.store = store;
      this.mode = mode;
      this.highlight = highlight;
   }

   @Override
   public int getCount()
   {
      return annotations.size();
   }

   @Override
   public ScoreEntry getItem(int position)
   {
      return annotations.get(position);
   }

   @Override
   public long getItemId(int position)
   {
      // Every row reports id 0, so ids cannot tell rows apart.
      return 0;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent)
   {
      ScoreEntry annotation = getItem(position);
      AnnotationViewHolder holder;

      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // The layout is inflated and the three TextViews looked up only for a new row; a recycled
      // row already carries its holder in its tag.
      if (convertView == null)
      {
         convertView = inflater.inflate(R.layout.annotation_item, parent, false);
         holder = new AnnotationViewHolder();
         holder.textView = (TextView) convertView.findViewById(R.id.text);
         holder.pageView = (TextView) convertView.findViewById(R.id.page);
         holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
         convertView.setTag(holder);
      }
      else
      {
         holder = (AnnotationViewHolder) convertView.getTag();
      }

      // Rebinding on every call matters because a recycled row may still show another entry. The
      // holder is set as the click listener again so that a click reports the entry just bound.
      holder.bind(annotation);
      convertView.setOnClickListener(holder);
      return convertView;
   }

   // mode 1 labels by age (0 today, 1 this week, 2 this month), mode 0 by parent path
   private String headerLabel(ScoreEntry annotation)
   {
      // Age buckets outside 0 to 2 fall back to the "other" string; in mode 0, an entry without a
      // book gives an empty string.
      if (mode == 1)
      {
         int stringRes;
         if (annotation.getAgeBucket() == 0)
         {
            stringRes = R.string.annotation_today;
         }
         else if (annotation.getAgeBucket() == 1)
         {
            stringRes = R.string.annotation_week;
         }
         else if (annotation.getAgeBucket() == 2)
         {
            stringRes = R.string.annotation_month;
         }
         else
         {
            stringRes = R.string.annotation_other;
         }
         return context.getResources().getString(stringRes);
      }
      else if (mode == 0 && annotation.getBook() != null)
      {
         return annotation.getBook().getTitle();
      }
      return "";
   }

   class AnnotationViewHolder implements View.OnClickListener
   {
      TextView       textView;
      TextView       pageView;
      TextView       descriptionView;
      ScoreEntry annotation;

      private void showText()
      {
         String text = annotation.getLabel();
         // The pattern is lazy, so "a<embed x/>b<embed y/>" becomes "ab" and the text between the
         // tags is kept. Because "." does not match a line break, a tag that spans lines is left
         // in place.
         text = text.replaceAll("(<embed.*?/>)", "");
         if (text.contains(highlight))
         {
            // index is the first match, found before any markup is added, so the text in front of
            // it is not changed by the replace that wraps every occurrence.
            int index = text.indexOf(highlight);
            text = text.replace(highlight, "<strong>" + highlight + "</strong>");
            // Long texts are cut to start about 50 characters before the middle of the first
            // match. With index 120 and a four-letter term, the cut starts at 120 + 2 - 50 = 72.
            // Since index is over 100, the start is never below 51.
            if (index > 100)
            {
               text = "... " + text.substring(index + (highlight.length() / 2) - 50, text.length());
            }
         }
         // fromHtml turns the inserted <strong> tags, and any markup left in the label, into
         // styled text.
         textView.setText(Html.fromHtml(text));
      }

      public void bind(ScoreEntry annotation)
      {
         this.annotation = annotation;

         showText();

         // Only entries with a parent show a page. It is named through the book's IdNameMap when
         // the library has one, and otherwise shown as the plain page number.
         if (annotation.hasParent())
         {
            IdNameMap labeler = store.getBookContent(annotation.getBook());
            if (labeler != null)
            {
               pageView.setText(labeler.findName(annotation.getPage()));
            }
            else
            {
               pageView.setText(String.valueOf(annotation.getPage()));
            }
            pageView.setVisibility(View.VISIBLE);
         }
         else
         {
            pageView.setVisibility(View.GONE);
         }

         String headerText = headerLabel(annotation);
         // An empty header, returned for an unmatched mode or an entry without a book, hides the
         // description view instead of showing a blank line.
         if (headerText.isEmpty())
         {
            descriptionView.setVisibility(View.GONE);
         }
         else
         {
            descriptionView.setText(headerText);
            descriptionView.setVisibility(View.VISIBLE);
         }
      }

      @Override
      public void onClick(View v)
      {
         listener.onItemSelected(annotation);
      }
   }
}
