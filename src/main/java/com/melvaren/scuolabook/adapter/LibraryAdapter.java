/*
 * Lists library books as rows with a details view, a download area and alternating background
 * colours, and passes row taps to a ContentListener. Each row keeps a LibraryItemHolder as its
 * tag, and bind stores the row's current book, so the holder's click handler reports the right
 * book after the view is recycled. setBooks swaps the whole list and asks the list to redraw.
 */
package com.melvaren.scuolabook.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.listener.ContentListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookEntryList;
import com.melvaren.scuolabook.view.BookDetailsView;

@SuppressLint("NewApi")
public class LibraryAdapter extends BaseAdapter {
	private Context context;
	private ContentListener listener;
	private BookEntryList books;
	
	public LibraryAdapter(Context context, ContentListener listener) {
		this.context = context;
		this.listener = listener;
		// Starts with an empty list so getCount works before setBooks is called.
		books = new BookEntryList();
	}
	
	
	public void setBooks(BookEntryList books) {
		this.books = books;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public BookEntry getItem(int ix) {
		return books.get(ix);
	}

	@Override
	public long getItemId(int ix) {
		return 0;
	}
	
	@Override
	public View getView(int ix, View view, ViewGroup parent) {
		BookEntry book = getItem(ix);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LibraryItemHolder holder = null;
        if (view == null) {
        	view = inflater.inflate(R.layout.library_item, parent, false);

            holder = new LibraryItemHolder();
            holder.bookView = (BookDetailsView) view.findViewById(R.id.book_details);
            holder.downloadLayout = (LinearLayout) view.findViewById(R.id.download_manager_layout);
            
            view.setTag(holder);
        } else {
            holder = (LibraryItemHolder) view.getTag();
            holder.book = book;
        }
        holder.bind(book);
        
        Resources res = context.getResources();
        // The download area is shown and clickable only for books that are not licensed.
        // INVISIBLE keeps its space, so every row keeps the same layout.
        if (!book.isLicensed()) {
        	holder.downloadLayout.setVisibility(LinearLayout.VISIBLE);
        	holder.downloadLayout.setOnClickListener(holder);
        } else {
        	holder.downloadLayout.setVisibility(LinearLayout.INVISIBLE);
        	holder.downloadLayout.setOnClickListener(null);
        }
        
        // Odd positions use background_view and even ones white, e.g. index 3 gets background_view
        // and index 4 gets white.
        int backgroundId = (ix % 2 != 0) ? R.color.background_view : android.R.color.white;
        view.setBackgroundColor(res.getColor(backgroundId));
        // A tap anywhere else on the row goes to the same holder, which then reports
        // onItemRemoved.
        view.setOnClickListener(holder);
        
        return view;
	}
	
	class LibraryItemHolder implements View.OnClickListener {
		BookEntry book;
		BookDetailsView bookView;
		LinearLayout downloadLayout;
		
		/**
		 * Complete books are drawn fully opaque, others at half opacity (0.5).
		 */
		public void updateAlpha() {
			float alpha = book.isComplete() ? 1.0f : 0.5f;
			bookView.setAlpha(alpha);
		}

		public void bind(BookEntry book) {
			this.book = book;
			bookView.setBook(book);
			
			updateAlpha();
		}
		
		/**
		 * Only a tap on the download area reports onItemAdded; any other view this holder listens
		 * to, here the whole row, reports onItemRemoved.
		 */
		public void onClick(View v) {
			if (v.equals(downloadLayout))
				listener.onItemAdded(book);
			else
				listener.onItemRemoved(book);
		}
	}
}
