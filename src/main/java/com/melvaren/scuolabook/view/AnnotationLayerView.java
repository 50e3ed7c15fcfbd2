/*
 * Layer of draggable annotation icons over a page. setPage loads the page's annotations into the
 * adapter, adding the not-yet-saved new annotation if there is one. A tap on an icon opens an
 * AnnotationDialog. A drag converts the pointer into percentage coordinates and stores them
 * through the repository on release. The dialog callbacks save, delete, or open the annotation in
 * AnnotationActivity, and clear both the dialog and the pending annotation. The adapter must be
 * set through setAdapter before setPage or createAnnotation.
 */
package com.melvaren.scuolabook.view;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.melvaren.scuolabook.activity.AnnotationActivity;
import com.melvaren.scuolabook.adapter.AnnotationIconAdapter;
import com.melvaren.scuolabook.auth.AnnotationSync;
import com.melvaren.scuolabook.builder.BookItemFactory;
import com.melvaren.scuolabook.dialogs.AnnotationDialog;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.EntryList;
import com.melvaren.scuolabook.model.ScoreEntry;
import com.melvaren.scuolabook.storage.ViewUtils;

public class AnnotationLayerView extends AdapterLayerView<AnnotationIconAdapter> implements
		AnnotationDialog.AnnotationListener {

	private static final String TAG = AnnotationLayerView.class.getSimpleName();
	/**
	 * Child index under the finger from ACTION_DOWN until ACTION_UP, or -1 when none. It is also
	 * used as the adapter position.
	 */
	private int pressedIndex = -1;
	/**
	 * Distance from the icon's top-left corner to the finger, so a drag keeps the icon under the
	 * same point of the finger.
	 */
	private float touchOffsetX;
	private float touchOffsetY;
	private AnnotationDialog dialog;
	private BookItemFactory defaults = new BookItemFactory();
	/**
	 * Created but not yet saved. setPage re-adds it so it survives a page reload until a dialog
	 * callback clears it.
	 */
	private ScoreEntry newAnnotation;
	private AnnotationSync repository;
	/**
	 * Set when a move changed the position. On ACTION_UP it decides between persisting a drag and
	 * treating the release as a tap.
	 */
	private boolean modified = false;

	public AnnotationLayerView(Context context) {
		super(context);
	}

	public AnnotationLayerView(Context context, AnnotationSync repository, BookEntry book) {
		super(context, book);
		// Assigned after the super constructor returns, so setup, which runs inside it, cannot see
		// the repository.
		this.repository = repository;
	}

	@Override
	protected void setup() {

	}

	@Override
	public void setPage(int page) {
		EntryList entries = repository.findAnnotations(page, book);

		if (newAnnotation != null) {
			entries.add(newAnnotation);
		}

		adapter.setItems(entries);
		removeAllViewsInLayout();
		requestLayout();
	}

	/**
	 * Unlike the base layout, icon size is not scaled by zoom. Icons are pushed back inside the
	 * right and bottom page edges. For example, page right 800, computed left 780 and width 40
	 * give left 760. Left and top edges are not clamped.
	 */
	@Override
	protected void layoutChildren() {

		for (int i = 0; i < getChildCount(); i++) {
			BaseIconView child = (BaseIconView) getChildAt(i);

			child.setZoomLevel(zoom);
			child.setParentRect(pageLayout.getBounds(), child.getPage(), book.getNumberOfPages());

			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			int left = (int) Math.floor(pageLayout.getLeft() + child.getLeft() + child.getLeftOffset()
					* zoom);
			int top = (int) Math.floor(pageLayout.getTop() + child.getTop() + child.getTopOffset()
					* zoom);

			if (left + width > pageLayout.getRight()) {
				left = pageLayout.getRight() - width;
			}

			if (top + height > pageLayout.getBottom()) {
				top = pageLayout.getBottom() - height;
			}

			child.layout(left, top, left + width, top + height);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// An item click only rebuilds the children. Editing is driven from onTouchEvent.
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public void stop() {

	}

	@Override
	public void setSelection(int position) {

	}

	/**
	 * synchronized together with the dialog check allows one pending dialog at a time. A call
	 * while a dialog is open does nothing. The new entry starts at 50,50 in the percentage units
	 * onTouchEvent writes, and the dialog gets position count minus one.
	 */
	public synchronized void createAnnotation(int position) {
		if (dialog != null) {
			return;
		}

		/*
		 * Add a new Annotation label at the given page.
		 */

		newAnnotation = defaults.newScoreEntry(book, position, 50.0f, 50.0f);
		adapter.addItem(newAnnotation);
		removeAllViewsInLayout();
		requestLayout();

		showEditDialog(newAnnotation, adapter.getCount() - 1);
	}

	/**
	 * Turns a spread-wide x (0 to 200) into a per-page x (0 to 100). Equal values return early
	 * with no clamping. On a right page, 150 becomes 50 and 80 becomes 0.5. On a left page, 120
	 * becomes 99.5. Values below 0.5 become 0.5, and values above 200 become 199.5.
	 */
	private ScoreEntry applyPercentageX(ScoreEntry item, float percentageX) {

		if (item.getX() == percentageX) {
			/* unchanged */
			return item;
		}

		boolean doublePage = ViewUtils.isSpread(getContext(),
				item.getPage(), book.getNumberOfPages());
		boolean leftPage = ViewUtils.isLeftPage(getContext(),
				item.getPage(), book.getNumberOfPages());

		if (percentageX < 0.5) {
			percentageX = 0.5f;
		}

		if (percentageX > 200.0f) {
			percentageX = 199.5f;
		}

		if (doublePage) {
			if (!leftPage) {
				if (percentageX < 100.0f) {
					percentageX = 0.5f;
				} else {
					percentageX -= 100.0f;
				}
			} else {
				if (percentageX > 100) {
					percentageX = 99.5f;
				}
			}
		}

		item.setX(percentageX);
		return item;
	}

	private void showEditDialog(ScoreEntry item, int index) {
		dialog = new AnnotationDialog(getContext(), item, index);
		dialog.setListener(this);
		dialog.show();
	}

	/**
	 * Clears the pending annotation and the dialog, so setPage stops re-adding the entry and a new
	 * dialog can open. The entry stays in the adapter.
	 */
	private ScoreEntry updateAnnotationText(String text, int position) {
		newAnnotation = null;
		dialog = null;
		ScoreEntry item = adapter.getItem(position);
		item.setLabel(text);
		return item;
	}

	@Override
	public void saveAnnotation(String text, int position) {
		ScoreEntry item = updateAnnotationText(text, position);
		// The dialog's save goes to saveAnnotation. openNotebook below goes to updateAnnotation
		// before starting the activity with the entry's id and the book title.
		repository.saveAnnotation(item);
	}

	@Override
	public void openNotebook(String text, int position) {
		ScoreEntry item = updateAnnotationText(text, position);
		repository.updateAnnotation(item);
		Intent intent = new Intent(getContext(), AnnotationActivity.class);
		intent.putExtra("annotation_id", item.getId());
		intent.putExtra("book_title", book.getTitle());
		getContext().startActivity(intent);
	}

	@Override
	public void deleteAnnotation(int position) {
		// Removes the entry from both the adapter and the repository, then rebuilds the icons.
		newAnnotation = null;
		dialog = null;
		ScoreEntry item = adapter.getItem(position);
		adapter.removeItem(item);
		repository.deleteAnnotation(item);
		removeAllViewsInLayout();
		requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// DOWN claims the gesture only over an icon, so other touches are not consumed. UP ends it
		// as a tap or a drag. MOVE repositions the pressed icon.
		int action = event.getAction();
		int x, y;

		switch (action) {

		case MotionEvent.ACTION_DOWN:

			x = (int) event.getX();
			y = (int) event.getY();
			int index = findChildAt(x, y);

			if (index != INVALID_POSITION) {
				pressedIndex = index;
				View child = getChildAt(index);
				touchOffsetX = event.getX() - child.getLeft();
				touchOffsetY = event.getY() - child.getTop();
				return true;
			}
			return false;
		case MotionEvent.ACTION_UP:

			// No move changed the position, so the release is a tap and opens the editor. After a
			// drag, the new position is stored instead.
			if (pressedIndex != -1) {
				if (!modified) {
					showEditDialog(adapter.getItem(pressedIndex), pressedIndex);
				} else {
					ScoreEntry item = adapter.getItem(pressedIndex);
					repository.updateAnnotation(item);
					this.modified = false;
				}
				pressedIndex = -1;
				return true;
			}

			return false;

		case MotionEvent.ACTION_MOVE:

			// A move without a pressed icon breaks out and returns false.
			if (pressedIndex == -1) {
				break;
			}

			// Position of the icon's top-left corner relative to the page, with the finger offset
			// removed.
			float nx = event.getX() - pageLayout.getLeft() - touchOffsetX;
			float ny = event.getY() - pageLayout.getTop() - touchOffsetY;

			Log.d(TAG, "x: " + nx + " y:" + ny);

			ScoreEntry item = adapter.getItem(pressedIndex);

			boolean doublePage = ViewUtils.isSpread(getContext(),
					item.getPage(), book.getNumberOfPages());
			boolean leftPage = ViewUtils.isLeftPage(getContext(),
					item.getPage(), book.getNumberOfPages());

			// On a spread, w is one page's width. A 1000-pixel spread gives w 500, so nx 600
			// becomes x 120.
			float w = pageLayout.getWidth() / (doublePage ? 2 : 1);
			float h = pageLayout.getHeight();

			float percentageX = ((nx * 100) / w);
			float percentageY = ((ny * 100) / h);

			if (percentageX < 0) {
				percentageX = 0;
			}

			// x is capped at 200 on a spread and 100 on a single page. y is kept within 0 to 100.
			if (percentageX > (doublePage ? 2 : 1) * 100) {
				percentageX = (doublePage ? 2 : 1) * 100;
			}

			if (percentageY < 0) {
				percentageY = 0;
			}

			if (percentageY > 100) {
				percentageY = 100;
			}

			/* has changed? */
			if (Math.abs((leftPage ? percentageX : percentageX - 100) - item.getX()) > 0.5
					|| Math.abs(percentageY - item.getY()) > 0.5) {
				// Reached only when the position moved more than 0.5 percent on either axis. On a
				// right page, 100 is subtracted from x before comparing, so 150 is compared as 50
				// against the stored per-page value.
				item.setY(percentageY);
				applyPercentageX(item, percentageX);
				// Writes the updated entry back at the same position, then rebuilds so the icon is
				// redrawn at its new place.
				adapter.replaceAt(pressedIndex, item);
				this.modified = true;

				removeAllViewsInLayout();
				requestLayout();
			}
			// Every move with a pressed icon is consumed, even when the change is too small to
			// apply.
			return true;
		}

		return false;
	}

}
