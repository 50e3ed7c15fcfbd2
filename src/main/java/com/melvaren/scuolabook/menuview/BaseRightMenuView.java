/*
 * Base class for side menus that inflate their own layout while they are being constructed and
 * that carry a close button. A click on that button is passed to each registered ClickListener as
 * onMenuClosed. Subclasses must inflate a layout that contains R.id.close_item inside
 * inflateViews, because init looks that button up straight afterwards.
 */
package com.melvaren.scuolabook.menuview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.menuview.listener.ClickListener;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRightMenuView extends LinearLayout implements View.OnClickListener {

    /**
     * Runs inside the superclass constructor, so any field initializer a subclass declares runs
     * afterwards and would overwrite a value assigned here.
     */
    protected abstract void inflateViews();
    private ImageButton closeButton;

    public BaseRightMenuView(Context context) {
        super(context);
        init();
    }

    public BaseRightMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BaseRightMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    protected void init() {
        inflateViews();
        // The layout inflated by the subclass must contain close_item; if it does not, the lookup
        // returns null and the next line throws.
        closeButton = (ImageButton)findViewById(R.id.close_item);
        closeButton.setOnClickListener(this);
    }

    protected LayoutInflater getLayoutInflater() {
        return (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private List<ClickListener> listeners = new ArrayList<ClickListener>();

    public void addListener(ClickListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onClick(View v) {
        // Only the close button is handled here; subclasses send their other clicks first and fall
        // back to this method.
        if(v.equals(closeButton)) {
            for(ClickListener l : listeners) {
                l.onMenuClosed();
            }
        }
    }


}
