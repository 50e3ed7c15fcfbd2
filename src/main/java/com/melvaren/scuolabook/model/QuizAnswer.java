/*
 * Quiz answer annotation holding the question, the given answer and whether it was correct, next
 * to the inherited page, position, date, text and sync flag; both shorter constructors chain into
 * the full one, which also derives the action.
 */
package com.melvaren.scuolabook.model;

import java.util.Date;

public class QuizAnswer extends Annotation {
	
	private String question;
	private String answer;
	private boolean correct;

	/**
	 * Delegates to the full constructor, then sets the row id and book.
	 */
	public QuizAnswer(long id, BookEntry book, String question, int page, String answer, int position, Date date, String text, boolean correct, boolean isSynced) {
		this(question, page, answer, position, date, text, correct, isSynced);
		
		this.id = id;
		this.book = book;
	}
	
	/**
	 * Position 0 here, so the full constructor picks Action.ADD; correct and synced start false.
	 */
	public QuizAnswer(BookEntry book, String question, int page, String answer) {
		this(question, page, answer, 0, new Date(), "", false, false);
		this.book = book;
	}
	
	public QuizAnswer(String question, int page, String answer, int position, Date terminated, String deviceId, boolean correct, boolean isSynced) {
		
		this.question = question;
		this.page = page;
		this.answer = answer;
		
		this.position = position;
		this.date = terminated;
		this.text = deviceId;
		this.correct = correct;
		this.synced = isSynced;
		// Any positive position selects UPDATE, so position 3 gives UPDATE while 0 or a negative
		// value gives ADD.
		this.action = position > 0 ? Action.UPDATE : Action.ADD;
	}

	@Override
	public AnnotationType getType() {
		return AnnotationType.QUIZ_ANSWER;
	}

	public String getAnswer() {
		return answer;
	}

	public String getQuestion() {
		return question;
	}

	public boolean isCorrect() {
		return correct;
	}
}
