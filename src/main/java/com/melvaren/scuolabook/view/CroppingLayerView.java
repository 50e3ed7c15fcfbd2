/*
 * Stacks a gallery view and a cropping view from the cropping_layer layout and routes player and
 * menu calls to them. The gallery loads its images at construction; showing the menu toggles the
 * gallery, hiding it reloads the gallery, and resetting hides the gallery, saves the crop and
 * loads the images again. Page bounds and zoom go straight to the cropping view, and setup gives
 * it the view and bounds to crop.
 */
package com.melvaren.scuolabook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.menuview.listener.ClickListener;
import com.melvaren.scuolabook.menuview.listener.MenuActionListener;
import com.melvaren.scuolabook.model.BoundsBox;

/**
 * Layer holding a gallery view and a cropping view.
 */
public class CroppingLayerView extends RelativeLayout implements PlayerControl, MenuActionListener, ClickListener {
    private CroppingView cropping;
    private GalleryView gallery;

    public CroppingLayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public CroppingLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public CroppingLayerView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.cropping_layer, this, true);
        gallery = (GalleryView) findViewById(R.id.gallery);
        cropping = (CroppingView) findViewById(R.id.cropping);
        gallery.loadImages();
    }

    @Override
    public void setPage(int page) {
        // Ignore
    }

    @Override
    public void setPageBounds(BoundsBox bounds, float zoom) {
        // The page bounds and zoom are passed on to the cropping view.
        cropping.setPageBounds(bounds, zoom);
    }

    @Override
    public void onMenuClosed() {
        // Ignore.
    }

    @Override
    public void hideMenu() {
        gallery.reload();
    }

    @Override
    public void stop() {

    }

    @Override
    public void showMenu() {
        // Only GONE becomes VISIBLE; VISIBLE and INVISIBLE both become GONE.
        gallery.setVisibility(gallery.getVisibility() == GONE ? VISIBLE : GONE);
    }

    @Override
    public void resetMenu() {
        gallery.setVisibility(GONE);
        // The crop is saved before loadImages runs, so the reload comes after the save.
        cropping.saveCrop();
        gallery.loadImages();
    }

    /**
     * Sets up the cropping view for the given view and bounds.
     *
     * @param view   view.
     * @param bounds bounds.
     */
    public void setup(View view, BoundsBox bounds) {
        cropping.setup(view, bounds);
    }

}
