package com.melvaren.scuolabook.auth;

import com.melvaren.scuolabook.listener.LoginListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.EntryList;
import com.melvaren.scuolabook.model.ScoreEntry;

/**
 * Stores notes per page and sends each change to the server. LoginListeners hear the results.
 */
public interface AnnotationSync {

	ScoreEntry findAnnotation(long id);

	EntryList findAnnotations(int page, BookEntry book);

	ScoreEntry saveAnnotation(ScoreEntry annotation);

	ScoreEntry updateAnnotation(ScoreEntry annotation);

	boolean deleteAnnotation(ScoreEntry annotation);

	void addListener(LoginListener listener);

	void removeListener(LoginListener listener);
}
