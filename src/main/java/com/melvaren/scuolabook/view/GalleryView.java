package com.melvaren.scuolabook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.inject.Inject;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.adapter.GalleryAdapter;
import com.melvaren.scuolabook.model.NamedBitmap;
import com.melvaren.scuolabook.network.ThumbnailLoadTask;
import com.melvaren.scuolabook.module.ComponentModule;
import com.melvaren.scuolabook.storage.FileStore;

import roboguice.RoboGuice;

/**
 * A view that lists the images loaded from an image store and notifies
 * its listener when one of them is clicked.
 */
public class GalleryView extends LinearLayout 
implements ThumbnailLoadTask.ThumbnailListener, GalleryAdapter.OnImageDoubleTapListener {
	
	/**
	 * A listener for {@link GalleryView}.
	 */
	public interface GalleryViewListener {
		/**
		 * An image has been clicked.
		 * @param name The name of the image that was clicked.
		 */
		void onImageClicked(String name);
	}
	
	private GalleryViewListener listener;	
	private GalleryAdapter adapter;
	private ListView imageList;
	@Inject
	private ComponentModule loader;
	@Inject
	private FileStore imageStore;
	
	/**
	 * All three standard constructors exist so the view can be built from code and inflated from
	 * XML. Each one ends in initView.
	 */
	public GalleryView(Context context) {
		super(context);		
		initView();
	}
	
	public GalleryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	public GalleryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * Requires loadImages to have run first, because the adapter is only created there.
	 */
	public void reload() {
		adapter.removeAll();
	}
	
	@Override
	public void onThumbnail(NamedBitmap image) {
        adapter.addItem(image);
	}
	
	public void initView() {
		// Skipped in layout-editor previews, so the injected fields stay null in edit mode.
		if(!isInEditMode()) {
			RoboGuice.getInjector(getContext()).injectMembers(this);
		}
		LayoutInflater inflater = getLayoutInflater();
		inflater.inflate(R.layout.gallery, this, true);
		imageList = (ListView) findViewById(R.id.images);
	}
	
	/**
	 * Protected so a subclass can supply its own inflater.
	 */
	protected LayoutInflater getLayoutInflater() {
		return (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public void onImageDoubleTap(NamedBitmap image) {
		// Clicks that arrive before a listener is bound are dropped.
		if(listener != null) {
			listener.onImageClicked(image.getName());
		}
	}
	
	public void loadImages() {
        // A new adapter replaces any earlier one on each call. It is attached before the task
        // starts, so onThumbnail always has a target.
        adapter = new GalleryAdapter(getContext(), imageStore);
        adapter.setDoubleTapListener(this);
        imageList.setAdapter(adapter);
        loader.provideComponent(this).execute();
	}

	public GalleryAdapter getAdapter() {
		return adapter;
	}
	
	public void setOnGalleryViewListener(GalleryViewListener l) {
		this.listener = l;
	}	
}
