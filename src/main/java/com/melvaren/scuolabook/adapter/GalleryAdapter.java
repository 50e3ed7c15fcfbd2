/*
 * Keeps an in-memory NamedBitmapList and the FileStore behind it, and binds each item to a
 * gallery_item row through a GalleryViewHolder kept in the row's tag. One deleteMode flag is
 * shared by every holder. bind reads it to show or hide each delete button, and a long press on
 * any image flips it and redraws all rows. Deleting goes through deleteItem, which removes the
 * file by the item's name and then the list entry, but leaves notifying the view to its caller.
 */
package com.melvaren.scuolabook.adapter;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.ScuolabookApplication;
import com.melvaren.scuolabook.model.NamedBitmap;
import com.melvaren.scuolabook.model.NamedBitmapList;
import com.melvaren.scuolabook.storage.FileStore;

/**
 * Grid of named bitmaps. A long press toggles delete mode for every cell. A double tap is passed
 * to the double-tap listener. The delete button removes both the file and the item.
 */
public class GalleryAdapter extends BaseAdapter
{

   /**
    * The ordered items shown in the grid; a position is an index into this list.
    */
   private NamedBitmapList items = new NamedBitmapList();
   private OnImageDoubleTapListener doubleTapListener;

   public interface OnImageDoubleTapListener
   {
      void onImageDoubleTap(NamedBitmap item);
   }


   /**
    * Deletes each file as well as each entry, then redraws once at the end instead of once per
    * item.
    */
   public void removeAll()
   {
      // iterate over a copy, deleteItem removes from items
      for (NamedBitmap item : (NamedBitmapList)items.clone())
      {
         deleteItem(item);
      }
      notifyDataSetChanged();
   }


   public void setDoubleTapListener(OnImageDoubleTapListener listener)
   {
      doubleTapListener = listener;
   }


   private Context context;
   /**
    * Shared by all rows, and takes effect only after notifyDataSetChanged rebinds them.
    */
   private boolean deleteMode = false;
   private FileStore repository;

   /**
    * Gesture callbacks for one item. A new instance is made each time a holder is bound, so a
    * double tap reports the item currently shown.
    */
   public class GalleryDoubleTapListener extends GestureDetector.SimpleOnGestureListener
   {
      public NamedBitmap item;

      public GalleryDoubleTapListener(NamedBitmap item)
      {
         super();
         this.item = item;
      }

      @Override
      public boolean onDown(MotionEvent e)
      {
         // Returning false on the first press lets onTouch return false, so the ImageView's own
         // touch handling, which fires the long-click listener, still runs.
         return false;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e)
      {
         // setDoubleTapListener must have been called before any double tap.
         doubleTapListener.onImageDoubleTap(item);
         return true;
      }
   }

   class GalleryViewHolder implements View.OnLongClickListener, View.OnClickListener, View.OnTouchListener
   {
      public NamedBitmap  item;
      public ImageView    imageView;
      public ImageView    deleteButton;
      private GestureDetector gestureDetector;

      /**
       * Runs for new and recycled rows alike, so the listeners and the detector are set again each
       * time to point at the new item.
       */
      public void bind(NamedBitmap item)
      {
         this.item = item;
         deleteButton.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
         deleteButton.setOnClickListener(this);
         imageView.setImageBitmap(this.item.getBitmap());
         imageView.setOnLongClickListener(this);
         imageView.setOnTouchListener(this);
         gestureDetector = new GestureDetector(
            ScuolabookApplication.getContext(),
            new GalleryDoubleTapListener(this.item));
      }

      @Override
      public void onClick(View v)
      {
         // Deletes the file and the entry at once, without going through the double-tap listener.
         deleteItem(item);
         // deleteItem does not notify, so the grid is refreshed here.
         notifyDataSetChanged();
      }

      @Override public boolean onLongClick(View v)
      {
         // Flips the mode for every row at once; returning true consumes the long press so no
         // click follows.
         GalleryAdapter.this.deleteMode = !deleteMode;
         notifyDataSetChanged();
         return true;
      }

      @Override public boolean onTouch(View v, MotionEvent event)
      {
         // Every touch on the image goes through the item's detector, which is how double taps are
         // recognised.
         return gestureDetector.onTouchEvent(event);
      }
   }

   public GalleryAdapter(Context context, FileStore repository)
   {
      this.context = context;
      this.repository = repository;
   }

   public void addItem(NamedBitmap item)
   {
      items.add(item);
      notifyDataSetChanged();
   }

   /**
    * Removes the file first, then the entry. The caller must call notifyDataSetChanged afterwards,
    * as removeAll and the delete button do.
    */
   public void deleteItem(NamedBitmap item)
   {
      repository.deleteFile(item.getName());
      items.remove(item);
   }

   @Override
   public int getCount()
   {
      return items.size();
   }

   @Override public NamedBitmap getItem(int position)
   {
      return items.get(position);
   }

   @Override public long getItemId(int position)
   {
      // Ids are the positions themselves.
      return position;
   }

   @Override public View getView(int position, View convertView, ViewGroup parent)
   {
      GalleryViewHolder holder;
      LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      if (convertView == null)
      {
         holder = new GalleryViewHolder();
         convertView = inflater.inflate(R.layout.gallery_item, parent, false);
         holder.imageView = (ImageView) convertView.findViewById(R.id.image);
         holder.deleteButton = (ImageView) convertView.findViewById(R.id.delete);
         convertView.setTag(holder);
      }
      else
      {
         holder = (GalleryViewHolder) convertView.getTag();
      }
      holder.bind(items.get(position));
      return convertView;
   }

   @Override
   public boolean isEmpty()
   {
      // Gives the same result as getCount() == 0.
      return items.size() == 0;
   }
}
