/*
 * Shows a book's cover, title, author, publisher, edition label, page count and size, plus a read
 * button. setBook fills the labels from a BookEntry, and clicks on the cover, title and read
 * button are wired only for a licensed book, each passing the book to the ChapterListener's
 * onChapterOpened. The wiring is refreshed by setOnBookDetailsViewListener and, once a listener
 * exists, by setBook, so either order of those two calls ends with the same wiring.
 */
package com.melvaren.scuolabook.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.listener.ChapterListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.widget.CoverImageView;

/**
 * Shows the details of a book.
 * <p/>
 * When clicking the cover, the book title or the read button, the
 * ChapterListener is raised.
 */
public class BookDetailsView extends LinearLayout implements View.OnClickListener {
    private CoverImageView coverView;
    private LinearLayout contentLayout;

    private TextView titleView;
    private TextView authorView;
    private TextView publisherView;
    private TextView ebookView;
    private TextView pagesView;
    private TextView megabyteView;
    private Button readButton;

    private ChapterListener listener;
    private BookEntry book;

    public BookDetailsView(Context context) {
        super(context);
        initViews();
    }

    public BookDetailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public BookDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Inflating with attachToRoot true makes this layout the parent; the text views are then
     * searched inside content_layout only.
     */
    private void initViews() {
        getLayoutInflater().inflate(R.layout.book_details, this, true);
        contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        coverView = (CoverImageView) findViewById(R.id.cover_book);
        titleView = (TextView) contentLayout.findViewById(R.id.title_book);
        authorView = (TextView) contentLayout.findViewById(R.id.author_book);
        publisherView = (TextView) contentLayout.findViewById(R.id.publisher_book);
        ebookView = (TextView) contentLayout.findViewById(R.id.ebook);
        pagesView = (TextView) contentLayout.findViewById(R.id.pages_book);
        megabyteView = (TextView) contentLayout.findViewById(R.id.megabyte_book);
        readButton = (Button) findViewById(R.id.read_button);
    }

    /**
     * See if the title or the cover should call activate click listeners.
     */
    private void updateClickListeners() {
        // With no book or an unlicensed one, the cover and title lose their click handlers and
        // focus, and the read button is hidden.
        if (book != null && book.isLicensed()) {
            coverView.setFocusable(true);
            coverView.setOnClickListener(this);
            titleView.setFocusable(true);
            titleView.setOnClickListener(this);
            readButton.setVisibility(VISIBLE);
            readButton.setOnClickListener(this);
        } else {
            coverView.setFocusable(false);
            coverView.setOnClickListener(null);
            titleView.setFocusable(false);
            titleView.setOnClickListener(null);
            readButton.setVisibility(GONE);
            readButton.setOnClickListener(null);
        }
    }

    public void setReadEnabled(boolean enabled) {
        readButton.setEnabled(enabled);
    }

    /**
     * updateClickListeners sets the read button's visibility again, so a later setBook or listener
     * call overrides what is set here.
     */
    public void setReadVisible(boolean visible) {
        readButton.setVisibility(visible ? VISIBLE : GONE);
    }

    protected LayoutInflater getLayoutInflater() {
        return (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public void onClick(View v) {
        // Any of the three views opens the same book; the listener is called without a null check.
        if (v.equals(readButton) || v.equals(coverView) || v.equals(titleView)) {
            listener.onChapterOpened(book);
        }
    }

    public void setBook(BookEntry book) {
        this.book = book;
        final Resources resources = getContext().getResources();
        titleView.setText(book.getTitle());
        authorView.setText(book.getAuthor());
        publisherView.setText(book.getPublisher());
        pagesView.setText(String.format(resources.getString(R.string.pages), book.getNumberOfPages()));
        megabyteView.setText(String.format(resources.getString(R.string.megabyte), book.getMegabytes()));
        coverView.setImage(book.getPendingLicence());

        // isSbiSource picks the e_book_plus label in its own color; all other books get the e_book
        // label in gray.
        if (book.isSbiSource()) {
            this.ebookView.setText(String.format(resources.getString(R.string.e_book_plus)));
            this.ebookView.setTextColor(resources.getColor(R.color.ebook_plus_text));
        } else {
            this.ebookView.setText(String.format(resources.getString(R.string.e_book)));
            this.ebookView.setTextColor(resources.getColor(R.color.gray));
        }

        // Without a listener the wiring waits for setOnBookDetailsViewListener, which calls
        // updateClickListeners itself.
        if (listener != null) {
            updateClickListeners();
        }
    }

    public void setOnBookDetailsViewListener(ChapterListener listener) {
        this.listener = listener;
        updateClickListeners();
    }


}
