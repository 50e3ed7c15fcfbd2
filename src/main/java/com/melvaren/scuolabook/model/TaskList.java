/*
 * List of Volume tasks with aggregate checks across all entries.
 */
package com.melvaren.scuolabook.model;

import java.util.ArrayList;

public class TaskList extends ArrayList<Volume> {
	public TaskList() {
		super();
	}
	
	public TaskList(int size) {
		super(size);
	}
	
	/**
	 * True for an empty list; false at the first volume not downloaded.
	 */
	public boolean allCompleted() {
		for (Volume task : this) {
			if (!task.isDownloaded())
				return false;
		}
		return true;
	}

	public boolean allReady() {
		for (Volume item : this) {
			if (!item.isAvailable())
				return false;
		}
		return true;
	}
	
	/**
	 * Sums getPages of every volume as an int; an empty list gives 0.
	 */
	public int totalDuration() {
		int result = 0;
		for (Volume task : this)
			result += task.getPages();
		return result;
	}
}
