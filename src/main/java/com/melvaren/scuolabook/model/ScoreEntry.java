package com.melvaren.scuolabook.model;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;

public class ScoreEntry
	extends Annotation {
	
	/**
	 * DecimalFormat is not thread-safe; this shared instance must not be used concurrently.
	 */
	private static final NumberFormat FORMATTER
		= new DecimalFormat("##0.0000");
	
	private long annotationId;
	private String label;
	private float x, y;
	private UserAccount parent;
	
	private String formatNumber(float number) {
		// Locales with a decimal comma give "7,5000"; replacing yields "7.5000" everywhere.
		return FORMATTER.format(number).replace(",", ".");
	}
	
	public ScoreEntry(long id,
			BookEntry book, UserAccount parent,
			long annotationId, int page, String label, float x, float y,
			int position, Date date, String text,
			boolean synced, Action action) {
		this.id = id;
		this.book = book;
		this.parent = parent;
		this.annotationId = annotationId;
		this.label = label;
		this.page = page;
		this.x = x;
		this.y = y;
		this.position = position;
		this.date = date;
		this.text = text;
		this.synced = synced;
		this.action = action;
	}
	
	/**
	 * Updates the horizontal position of this note.
	 * @param x The new x, in percent of the page width.
	 */
	public void setX(float x) {
		this.x = x;
	}
	
	/**
	 * Updates the vertical position of this note.
	 * @param y The new y, in percent of the page height.
	 */
	public void setY(float y) {
		this.y = y;
	}
	
	/**
	 * Updates the server's annotation id for this entry.
	 * @param annotationId The new identifier.
	 */
	public void setAnnotationId(long annotationId) {
		this.annotationId = annotationId;
	}
	
	/**
	 * Updates the text of this note.
	 * @param label The new text.
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	
	@Override
	public AnnotationType getType() {
		return AnnotationType.ANNOTATION;
	}
	
	@Override
	public UserAccount getUser() {
		// Falls back to the parent only when no book is set.
		if (!hasParent())
			return this.parent;
		return super.getUser();
	}	
	
	/**
	 * Determines how old this entry is.
	 * @return 0 for today, 1 for the last week, 2 for the last month, 3 for
	 * anything older.
	 */
	public int getAgeBucket() {
		// Result values match the ordinals of EntryList.AgeBucket. A null date throws
		// NullPointerException.
		Calendar now = Calendar.getInstance();
		Calendar current = Calendar.getInstance();
		current.setTime(date);
		
		// Determines the current day.
		if (now.get(Calendar.YEAR) == current.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == current.get(Calendar.DAY_OF_YEAR))
			return 0;
		
		// Determines the current week.
		now.add(Calendar.DAY_OF_YEAR, -7);
		// Cutoff keeps now's time of day: at day 100 noon, day 93 noon still counts. Future dates
		// also land here.
		if (current.compareTo(now) >= 0)
			return 1;
		
		// Determines the current month.
		now.add(Calendar.DAY_OF_YEAR, -23);
		// Cutoff is 30 days back in total (7 + 23).
		if (current.compareTo(now) >= 0)
			return 2;
		
		// Otherwise it is something older than one month.
		return 3;
	}
	
	/**
	 * Returns the horizontal position of this note.
	 * @return The x, in percent of the page width.
	 */
	public float getX() {
		return x > 100 ? x = 50 : x;
	}
	
	/**
	 * Returns the horizontal position of this note nicely formatted.
	 * @return The x as string.
	 */
	public String getXText() {
		return formatNumber(x);
	}
	
	/**
	 * Returns the vertical position of this note nicely formatted.
	 * @return The y as string.
	 */
	public String getYText() {
		return formatNumber(y);
	}
	
	/**
	 * Returns the server's annotation id for this entry.
	 * @return The id, or 0 when it has none yet.
	 */
	public long getAnnotationId() {
		return annotationId;
	}
	
	/**
	 * Returns the text of this note.
	 * @return The text, stored in the text column.
	 */
	public String getLabel() {
		return label;
	}
	
	/**
	 * Returns the vertical position of this note.
	 * @return The y, in percent of the page height.
	 */
	public float getY() {
		return y;
	}
	
	/**
	 * Returns whether a parent reference exists and it's not {@code null}.
	 * @return {@code true} if there's a parent volume, {@code false} otherwise. 
	 */
	public boolean hasParent() {
		// Checks the book field; the parent field is not consulted.
		return this.book != null;
	}
}
