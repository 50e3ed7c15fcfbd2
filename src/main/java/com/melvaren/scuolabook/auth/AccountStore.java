/*
 * Declares saving an account and loading one by book and id, each returning a QuizAnswer, plus
 * registering a listener.
 */
package com.melvaren.scuolabook.auth;

import com.melvaren.scuolabook.listener.LoginListener;
import com.melvaren.scuolabook.model.BookEntry;
import com.melvaren.scuolabook.model.QuizAnswer;

public interface AccountStore {

	public abstract QuizAnswer saveAccount(QuizAnswer account);

	public abstract QuizAnswer loadAccount(BookEntry book, String accountId);

	public void addStateListener(LoginListener listener);
}
