/*
 * Base for DAOs: holds the database handle taken from DatabaseAccess and builds where-clause
 * fragments as text. Each builder appends its boolean operator padded with spaces, so the next
 * fragment can be concatenated directly; a null operator appends nothing.
 */
package com.melvaren.scuolabook.database;

import android.database.sqlite.SQLiteDatabase;

import java.io.InvalidObjectException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BaseDao {
	/**
	 * Null until openWritable or openReadable is called, and null again after close; subclasses
	 * mostly use it without checking.
	 */
	protected SQLiteDatabase db;
	private DatabaseAccess helper;

	public BaseDao(DatabaseAccess helper) {
		this.helper = helper;
	}

	/**
	 * Produces a placeholder fragment for whereArgs, for example id = ? AND .
	 */
	protected String equalsCondition(String column, String boolOperator) {
		String query = String.format("%s = ?", column);
		if (boolOperator != null) {
			query += String.format(" %s ", boolOperator);
		}
		return query;
	}


	public String condition(String column, String condition, String boolOperator) {
		String query = String.format("%s %s", column, condition);
		if (boolOperator != null) {
			query += String.format(" %s ", boolOperator);
		}
		return query;
	}

	/**
	 * db is cleared even when closing the helper fails.
	 */
	public void close() {
		try {
			this.helper.closeDatabase();
		} catch (InvalidObjectException e) {
			e.printStackTrace();
		}
		this.db = null;
	}

	protected String notEqualsCondition(String column, String boolOperator) {
		String query = String.format("%s <> ?", column);
		if (boolOperator != null) {
			query += String.format(" %s ", boolOperator);
		}
		return query;
	}

	// Takes an optional leading comparison operator off the condition; "=" is used when none is given.
	public String conditionWithOperator(String column, String condition, String boolOperator) {
		// Example: action with <> 3 and AND gives operator <> and condition " 3", producing
		// "action <>  3 AND ". A condition with no leading operator, such as 0 for synchronized,
		// gives "synchronized = 0".
		String regex = "^(?:\\s*(<>|<=|>=|<|>|=))?(.*)$";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(condition);
		String operator = "=";
		if (m.find()) {
			if (m.group(1) != null) {
				operator = m.group(1);
			}
			condition = m.group(2);
		}
		return condition(column + " " + operator, condition, boolOperator);
	}

	public void openWritable() {
		this.db = helper.getDatabase();
	}


	/**
	 * If opening throws, the error is printed and db keeps its previous value.
	 */
	public void openReadable() {
		try {
			this.db = helper.openDatabase();
		} catch (InvalidObjectException e) {
			e.printStackTrace();
		}
	}
}
