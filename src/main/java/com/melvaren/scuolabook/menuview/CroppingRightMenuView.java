/*
 * Cropping side menu with picture, gallery and bin buttons that drive a MenuActionListener.
 * Picture clears the gallery selection and resets the menu. Gallery toggles its own selected state
 * and shows the menu. Bin asks for confirmation before the menu is hidden. Only the constructor
 * that takes a listener attaches clicks to these three buttons, so the XML constructors leave them
 * unwired and leave the listener null.
 */
package com.melvaren.scuolabook.menuview;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.dialogs.ConfirmDialog;
import com.melvaren.scuolabook.menuview.listener.MenuActionListener;

public class CroppingRightMenuView extends BaseRightMenuView implements ConfirmDialog.ConfirmListener {

    private ImageButton pictureButton, galleryButton, binButton;
    private ConfirmDialog confirmDialog;
    private MenuActionListener listener;

    public CroppingRightMenuView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CroppingRightMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The buttons already exist at this point, because super(context) ran inflateViews through
     * init.
     */
    public CroppingRightMenuView(Context context, MenuActionListener listener) {
        super(context);
        this.listener = listener;
        pictureButton.setOnClickListener(this);
        galleryButton.setOnClickListener(this);
        binButton.setOnClickListener(this);
    }

    @Override
    protected void inflateViews() {
        getLayoutInflater().inflate(R.layout.cropping_right_menu, this, true);
        pictureButton = (ImageButton)findViewById(R.id.picture_button);
        galleryButton = (ImageButton)findViewById(R.id.gallery_button);
        binButton = (ImageButton) findViewById(R.id.bin_button);
    }

    @Override
    public void onConfirm() {
        listener.hideMenu();
        confirmDialog.dismiss();
    }

    /**
     * Returns null until the bin button has been clicked for the first time.
     */
    public ConfirmDialog getConfimDialog() {
        return confirmDialog;
    }

    @Override
    public void onClick(View v) {
        Resources resources = getContext().getResources();
        if(v.equals(binButton)) {
            // The dialog is created lazily on the first bin click and reused for later clicks.
            if(confirmDialog == null) {
                confirmDialog = new ConfirmDialog(getContext(), resources.getString(R.string.cancel_gallery), this);
            }
            confirmDialog.show();
        }
        else if(v.equals(pictureButton)) {
            galleryButton.setSelected(false);
            listener.resetMenu();
        }
        else if(v.equals(galleryButton)) {
            // The selected state flips on every click, but showMenu is called either way.
            galleryButton.setSelected(!galleryButton.isSelected());
            listener.showMenu();
        }
        else {
            // Any other view, the close button included, goes to the base handler.
            super.onClick(v);
        }
    }
}
