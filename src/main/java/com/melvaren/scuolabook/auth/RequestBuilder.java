/*
 * Turns a user, book, mode and annotations into a commit body; buildSingleRequest draws them all
 * from one annotation, and buildXmlRequest takes plain ids.
 */
package com.melvaren.scuolabook.auth;

import com.melvaren.scuolabook.model.Annotation;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.UserAccount;

import java.util.List;

/**
 * Builds the body of a cloud commit request.
 */
public interface RequestBuilder {

	String buildRequest(UserAccount account, BookEntry book, String mode, List<Annotation> annotations);

	String buildSingleRequest(Annotation annotation);

	String buildXmlRequest(String user, String bookId, String mode, List<Annotation> annotations);
}
