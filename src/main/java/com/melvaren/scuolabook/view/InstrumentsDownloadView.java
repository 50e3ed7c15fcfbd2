/*
 * Specializes the download row for a book's instruments: bind lists each instrument title in a
 * vertical layout and passes the totals of the whole task list to the inherited setup. The
 * setState override also fades those title rows to the same alpha as the base controls. The
 * instrument layout is located and filled in bind before setup runs, so bind must come before any
 * setState call that reaches the override.
 */
package com.melvaren.scuolabook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.listener.DownloadViewListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.TaskList;
import com.melvaren.scuolabook.model.Volume;
import com.melvaren.scuolabook.storage.ViewUtils;

/**
 * An overridden version of {@link DownloadView} to handle the instruments
 * of a book.
 */
public class InstrumentsDownloadView extends DownloadView {

	private TaskList instruments;
	private LinearLayout instrumentsLayout;
	
	public InstrumentsDownloadView(Context context) {
		super(context);
	}
	
	public InstrumentsDownloadView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public InstrumentsDownloadView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void setState(float alpha, boolean downloadVisible,
			boolean archiveVisible, boolean updateVisible,
			boolean cancelVisible, boolean progressVisible) {
		super.setState(alpha, downloadVisible, archiveVisible,
				updateVisible, cancelVisible, progressVisible);
		
		//Set a transparency level to each component in this view
		for(int i = 0; i != instrumentsLayout.getChildCount(); ++i) {
			instrumentsLayout.getChildAt(i).setAlpha(alpha);
		}
	}
	
	@Override
	public void bind(BookEntry book, DownloadViewListener l) {
		// Books without tasks are rejected here, so the hasTasks argument passed to setup below is
		// always true.
		if(!book.hasTasks()) {
			throw new IllegalArgumentException("This view must have instruments in order to be initialized");
		}
		
		this.instruments = book.getTasks();
		// The format string receives the instrument count, for example 3 for a list of three
		// volumes.
		String title = String.format(resString(R.string.text_instrument_download), instruments.size());
		instrumentsLayout = (LinearLayout) findViewById(R.id.instruments_layout);
		// Clearing first keeps a repeated bind from appending a second copy of the titles.
		instrumentsLayout.removeAllViews();
		for(Volume instrument : instruments) {
			TextView textView = new TextView(getContext());
			textView.setText(instrument.getTitle());
			instrumentsLayout.addView(textView);
		}
		// The size comes from the task list's totalDuration converted by ViewUtils.toMegabytes,
		// and the last two flags are the list's allCompleted and allReady results.
		setup(title, ViewUtils.toMegabytes(instruments.totalDuration()),
				book.hasTasks(), book.isLicensed(),
				instruments.allCompleted(), instruments.allReady(), l);
	}
	
	@Override
	public String getConfirmDialogTitle() {
		return resString(R.string.confirm_dialog_delete_block_question);
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.instrument_download;
	}
}
