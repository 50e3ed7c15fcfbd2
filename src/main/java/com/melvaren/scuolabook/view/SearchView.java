package com.melvaren.scuolabook.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.melvaren.scuolabook.R;

/**
 * Search field of the notebook: a text field and a clear button.
 * <p/>
 * Each change of the text is passed to the listener as a search; an empty text (typed away or
 * removed with the clear button) clears the search.
 */
public class SearchView extends LinearLayout implements TextWatcher, View.OnClickListener {

    /**
     * A listener for {@link SearchView}.
     */
    public interface OnSearchListener {
        void onSearch(String text);

        void onClear();
    }

    private OnSearchListener listener;
    private EditText searchText;
    private ImageButton clearButton;

    public SearchView(Context context) {
        super(context);
        initViews();
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void initViews() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        searchText = new EditText(getContext());
        searchText.setSingleLine(true);
        searchText.setHint(R.string.search_hint);
        searchText.addTextChangedListener(this);
        addView(searchText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        clearButton = new ImageButton(getContext());
        clearButton.setImageResource(R.drawable.close_search);
        clearButton.setBackgroundResource(android.R.color.transparent);
        clearButton.setOnClickListener(this);
        addView(clearButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Changes made before a listener is set are dropped.
        if (listener == null) {
            return;
        }
        String text = s.toString();
        if (text.isEmpty()) {
            listener.onClear();
        } else {
            listener.onSearch(text);
        }
    }

    @Override
    public void onClick(View v) {
        // Emptying the field reaches the listener through afterTextChanged.
        searchText.setText("");
    }

    public void setOnSearchViewListener(OnSearchListener listener) {
        this.listener = listener;
    }
}
