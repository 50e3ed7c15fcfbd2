/*
 * Download row for a whole book, whose text shows the page count and whose confirm dialog title
 * names the book. bind stores the book and passes its size and its licence and activation flags to
 * setup in DownloadView.
 */
package com.melvaren.scuolabook.view;

import android.content.Context;
import android.util.AttributeSet;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.listener.DownloadViewListener;
import com.melvaren.scuolabook.model.BookEntry;

/**
 * Download view for a whole book.
 *
 * Displays the book download status.
 */
public class BookDownloadView extends DownloadView {

    private BookEntry book;

    public BookDownloadView(Context context) {
        super(context);
    }

    public BookDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookDownloadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private String getDownloadText(BookEntry item) {
        return String.format(resString(R.string.text_book_download), item.getNumberOfPages());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.file_download;
    }

    @Override
    public void bind(BookEntry bookEntry, DownloadViewListener downloadViewListener) {
        book = bookEntry;
        setup(getDownloadText(bookEntry), bookEntry.getSizeMb(), true, true,
                bookEntry.isLicensed(), bookEntry.isActivated(), downloadViewListener);
    }

    @Override
    public String getConfirmDialogTitle() {
        // Reads the book stored by bind, so bind must come first; accessible books get the "plus"
        // question wording.
        String format = resString(book.isAccessible() ? R.string.confirm_dialog_delete_book_plus_question :
                R.string.confirm_dialog_delete_book_question);
        return String.format(format, book.getTitle());
    }
}
