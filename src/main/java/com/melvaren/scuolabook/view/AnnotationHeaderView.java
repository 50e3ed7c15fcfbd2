/*
 * Header bar for the annotation screen. It inflates annotation_header into itself and sends its
 * four buttons' clicks to a ControlListener. setup must be called before any button is pressed,
 * because onClick uses the listener without a null check. The remove and gallery buttons are made
 * visible only when setup receives annotationSync true. setup never hides them again.
 */
package com.melvaren.scuolabook.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.listener.ControlListener;

public class AnnotationHeaderView extends RelativeLayout implements View.OnClickListener {
	
	private ImageButton backButton;
	private ImageButton addButton;
	private ImageButton galleryButton;
	private ImageButton removeButton;
	private TextView titleView;
	private ControlListener listener;

	public AnnotationHeaderView(Context context) {
		super(context);
		initViews();
	}

	public AnnotationHeaderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public AnnotationHeaderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	/**
	 * All three constructors call this. Passing this with attachToRoot true makes the inflated
	 * views children of this layout, so findViewById can reach them.
	 */
	public void initViews() {

		LayoutInflater menuInflater = (LayoutInflater)
				getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		menuInflater.inflate(R.layout.annotation_header, this, true);

		backButton = (ImageButton) findViewById(R.id.back_menu_item);
		addButton = (ImageButton) findViewById(R.id.add_annotation);
		galleryButton = (ImageButton) findViewById(R.id.show_gallery);
		removeButton = (ImageButton) findViewById(R.id.remove_annotation);
		titleView = (TextView) findViewById(R.id.title);

		backButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		galleryButton.setOnClickListener(this);
		removeButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(backButton)) {
			listener.onClose();
		} else if (v.equals(addButton)) {
			listener.onAddClick();
		} else if (v.equals(galleryButton)) {
			// The gallery button flips its selected state before notifying, so its look tracks an
			// on/off toggle.
			galleryButton.setSelected(!galleryButton.isSelected());
			listener.onGalleryClick();
		} else if (v.equals(removeButton)) {
			listener.onDelete();
		}
	}

	public void setup(String title, boolean annotationSync, ControlListener listener) {
		this.listener = listener;
		titleView.setText(title);
		if (annotationSync) {
			removeButton.setVisibility(VISIBLE);
			galleryButton.setVisibility(VISIBLE);
		}
	}
}
