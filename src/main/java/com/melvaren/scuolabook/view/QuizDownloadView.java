package com.melvaren.scuolabook.view;

import android.content.Context;
import android.util.AttributeSet;

import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.listener.DownloadViewListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.BookFile;
import com.melvaren.scuolabook.storage.ViewUtils;

/**
 * Download view for the quiz file (trial licence) of a book.
 *
 * Hidden until bound: only books with a trial licence are bound to it.
 */
public class QuizDownloadView extends DownloadView {

    public QuizDownloadView(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public QuizDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public QuizDownloadView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVisibility(GONE);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.file_download;
    }

    @Override
    public void bind(BookEntry bookEntry, DownloadViewListener downloadViewListener) {
        BookFile quiz = bookEntry.getTrialLicence();
        // The text shows the number of quizzes; the file's size is held in its pages field.
        String text = String.format(resString(R.string.text_quiz_download), bookEntry.getQuizCount());
        setup(text, ViewUtils.toMegabytes(quiz.getPages()), true, true,
                quiz.isVerified(), quiz.isEnabled(), downloadViewListener);
    }

    @Override
    public String getConfirmDialogTitle() {
        return resString(R.string.confirm_dialog_delete_block_question);
    }
}
