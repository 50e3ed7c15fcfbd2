package com.melvaren.scuolabook.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.melvaren.scuolabook.adapter.MultimediaAdapter;
import com.melvaren.scuolabook.auth.BookLibrary;
import com.melvaren.scuolabook.menuview.listener.ItemActionListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.Chapter;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a layer of a page that shows the multimedia
 * items of the page.
 */
@SuppressLint("ViewConstructor")
public class MultimediaLayerView extends AdapterLayerView<MultimediaAdapter> {

    private BookLibrary source;
	/**
	 * −1 means no item is selected.
	 */
	private int selectedPosition = -1;
	private ItemActionListener menuListener;
    

	/**
	 * @param context The parent context of this layer.
	 * @param book A reference to the current book.
	 */
	public MultimediaLayerView(Context context,
			BookEntry book, BookLibrary source,
			ItemActionListener menuListener) {
		super(context, book);
		this.source = source;
		this.menuListener = menuListener;
	}
	
	@Override
	protected void setup() {
		Log.i("MultimediaLayer", "init()");
	}

	@Override
	public void setPage(int pageIndex) {
        // Clearing the adapter first keeps the previous page's items from showing while the new
        // ones are fetched.
        adapter.setItems(new ArrayList<Chapter>());
		List<Chapter> items = source.getItemsForPage(book, pageIndex);

        // If the book displays two pages, we need to target the adjacent page too
        if (ViewUtils.isSpread(getContext(), pageIndex, book.getNumberOfPages())) {
            int adjacent = ViewUtils.isLeftPage(getContext(), pageIndex, book.getNumberOfPages())
                    ? pageIndex + 1 : pageIndex - 1;
            items.addAll(source.getItemsForPage(book, adjacent));
        }
		adapter.setItems(items);
		// Dropping the child views and requesting layout makes the layer rebuild its children from
		// the adapter.
		removeAllViewsInLayout();
		requestLayout();
	}

    @Override
	public void stop() {
		Log.i("MultimediaLayer", "destroy()");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Chapter item = adapter.getItem(position);
		// A first tap on an expandable item only selects it. A second tap on it, or any tap on a
		// non-expandable item, triggers the action.
		if(selectedPosition == position || !item.hasSingleSubtitle()) {
			menuListener.onItemSelected(item);
			//Reset the selection for this view.
			setSelection(-1);
		} else {
			setSelection(position);
		}
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(getChildCount() == 0) {
            return false;
        }

        int action = event.getAction();
        // Only ACTION_DOWN is handled. Returning false for the down event means the rest of that
        // gesture is not delivered here.
        if(action != MotionEvent.ACTION_DOWN) {
            return false;
        }

        int targetX = (int) event.getX();
        int targetY = (int) event.getY();

		if (performClickAt(targetX, targetY)) {
			return true;
		} else {
			// A tap that hits no item clears the selection and returns false, so the touch can
			// reach views underneath.
			setSelection(-1);
			return false;
		}
    }

	@Override
	public void setSelection(int position) {
		// Toggle selection mode
		adapter.toggleSelection(position);
		// Tapping the selected position again clears it. setSelection(−1) always leaves
		// selectedPosition at −1.
		selectedPosition = position == selectedPosition? -1 : position;
		// Force a redraw on this layer
		removeAllViewsInLayout();
		requestLayout();
	}
}
