/*
 * Right-side settings panel with a multimedia toggle, a two-pages toggle and a brightness seek
 * bar, inflated from R.layout.settings_right_menu. The multimedia toggle writes to AccountSession,
 * two-pages writes to ViewUtils, and both notify the PanelListener. Click listeners are attached
 * only in setOnReaderMenuViewListener, after the listener is stored, so onClick can call it
 * without a null check.
 */
package com.melvaren.scuolabook.menuview;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.menuview.listener.PanelListener;
import com.melvaren.scuolabook.storage.ViewUtils;

/**
 * Settings menu on the right side.
 * 
 */
public class SettingsRightMenuView extends BaseRightMenuView implements SeekBar.OnSeekBarChangeListener {
	
	/**
	 * Its selection mirrors settings.isMultimediaVisible(), starting from the constructor.
	 */
	private ImageButton multimediaButton;
	private ImageButton twoPagesButton;
	
	/**
	 * Null until setOnReaderMenuViewListener is called; inflateViews checks for it.
	 */
	private PanelListener listener;
	private AccountSession settings;

	public SettingsRightMenuView(Context context, AccountSession settings) {
		super(context);
		this.settings = settings;
		multimediaButton.setSelected(settings.isMultimediaVisible());
	}

	
	/**
	 * A square display counts as landscape, because only a width smaller than the height means
	 * portrait.
	 */
	private boolean isPortrait() {
		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		return display.getWidth() < display.getHeight();
	}
	
	
	/**
	 * A progress of 0 is skipped. The context must be an Activity to reach its window.
	 */
	private void setBrightness(int progress) {
		
		if (progress > 0)
			ViewUtils.setScreenBrightness(progress, ((Activity)getContext()).getWindow());
	}
	
	@Override
	protected void inflateViews() {
		
		getLayoutInflater().inflate(R.layout.settings_right_menu, this, true);
		
		multimediaButton = (ImageButton) findViewById(R.id.multimedia_item);
		twoPagesButton = (ImageButton) findViewById(R.id.two_pages);
		((SeekBar) findViewById(R.id.brightness_bar)).setOnSeekBarChangeListener(this);

		// Matches the button's selection to the stored two-pages flag and writes the same value
		// back.
		if (ViewUtils.isTwoPagesEnabled()) {
			twoPagesButton.setSelected(true);
			ViewUtils.setTwoPagesEnabled(true);
		} else {
			twoPagesButton.setSelected(false);
			ViewUtils.setTwoPagesEnabled(false);
		}
		
		if (listener != null)
			listener.onPanelClosed();
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		setBrightness(progress);
	}
	
	@Override
	public void onClick(View v) {
		// Flips the selection, saves it to the session, then notifies the listener through
		// onPanelOpened.
		if (v.equals(multimediaButton)){
			multimediaButton.setSelected(!multimediaButton.isSelected());
			settings.setMultimediaVisible(multimediaButton.isSelected());
			listener.onPanelOpened();
		}
		/**
		 * In portrait the two pages button always stays selected
		 * */
		else if(v.equals(twoPagesButton)){
			// In portrait the button is forced on, and the return skips super.onClick.
			if (isPortrait()) {
				twoPagesButton.setSelected(true);
				ViewUtils.setTwoPagesEnabled(true);
				return;
			} else {
				twoPagesButton.setSelected(!twoPagesButton.isSelected());
				ViewUtils.setTwoPagesEnabled(twoPagesButton.isSelected());
				listener.onPanelClosed();
			}
		}
		
		// Reached for every other view and for the landscape two-pages toggle.
		super.onClick(v);

	}

	/**
	 * Stores the listener, notifies it at once through onPanelClosed, and only then wires the
	 * buttons' clicks.
	 */
	public void setOnReaderMenuViewListener(PanelListener listener, boolean autoFullscreen) {
		this.listener = listener;
		listener.onPanelClosed();
		multimediaButton.setOnClickListener(this);
	    twoPagesButton.setOnClickListener(this);
	}


}
