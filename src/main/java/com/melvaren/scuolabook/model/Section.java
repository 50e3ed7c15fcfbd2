/*
 * Section spanning a set of page numbers that files its Chapter blocks in a map keyed by page.
 * addPage stores a chapter only when its page lies in the range, so the map holds no page outside
 * it. The counts, item getters and entry lists all walk every chapter of every page in the map, in
 * HashMap order; the entry lists are then ordered by position, with description as tie-break.
 */
package com.melvaren.scuolabook.model;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class Section implements Serializable {
	
	private String			title;
	/**
	 * 0 means never viewed; hasLastViewed accepts any positive value.
	 */
	private long			lastViewed = 0;
	private PageRange		pageRange;
	/**
	 * A page becomes a key only once addPage has stored a chapter for it.
	 */
	private Map<Integer, List<Chapter>> pages;
	
	/**
	 * Sums countOfType over every stored chapter; 0 when none has been added.
	 */
	private int countElements(ElementType type) {
		
		int count = 0;
		for (int page : pages.keySet())
			for (Chapter block : pages.get(page))
				count += block.countOfType(type);
	    
	    return count;
	}
	
	public int audioCount() {
    	return countElements(ElementType.AUDIO);
    }
	
	public Section(String title, PageRange pageRange) {
		
		this.pages = new HashMap<Integer, List<Chapter>> ();
		this.title = title;
		this.pageRange = pageRange;
	}
	
	public List<Chapter> pagesAt(int page) {
		
		// A page outside the range throws, while an in-range page without chapters yields an empty
		// list.
		if (!hasPage(page))
			throw new IndexOutOfBoundsException("Block does not contain page:" + page);
		
		List<Chapter> all = pages.containsKey(page) ? pages.get(page) : new ArrayList<Chapter> ();
		List<Chapter> pageList = new ArrayList<Chapter> ();
		// Collects matches into a new list, so changing the result leaves the map unchanged.
		for (Chapter block : all) 
			if (block.getPageNumber() == page)
				pageList.add(block);
		
		
		return pageList;
	}
	
	public void setLastViewed(long lastViewed) {
		this.lastViewed = lastViewed;
	}
	
	public void addPage(Chapter item) {
		
		int page = item.getPageNumber();
		
		// A chapter whose page is outside the range is dropped; adding the same chapter twice
		// stores it twice.
		if (hasPage(page)) {
			
			List<Chapter> pageList = pages.containsKey(page) ? pages.get(page) : new ArrayList<Chapter> ();
			pageList.add(item);
			pages.put(page, pageList);			
		}
	}
	
	public int documentCount() {
		return countElements(ElementType.DOCUMENT);
	}
	
	public boolean hasPage(int page) {
		// Relies on PageNumber equality, so page 5 matches a range built from 1 to 10.
		return pageRange.contains(new PageNumber(page));
	}
	
	public int galleryCount() {
		return countElements(ElementType.GALLERY);
	}
	
	public int html5Count() { 
		return countElements(ElementType.HTML5);
	}
	
	public int pageCount() {
		// Size of the range, independent of how many pages actually hold chapters.
		return pageRange.size();
	}
	
	public int updateCount() {
		return countElements(ElementType.UPDATE);
	}
	
	public int videoCount() {
		return countElements(ElementType.VIDEO);
	}
	
	public int zoomCount() {
		return countElements(ElementType.ZOOM);
	}

	public long getLastViewed() {
		return lastViewed;
	}
	
	public List<MediaItem> getPrimaryItems() {
		
		List<MediaItem> items = new ArrayList<MediaItem> ();
		for (int page : pages.keySet()) {
			for (Chapter block : pages.get(page)) {
				items.addAll(block.getItems());
			}
		}

		return items;
	}
	
	public List<MediaItem> getSecondaryItems() {
		
		List<MediaItem> items = new ArrayList<MediaItem> ();
		for (int page : pages.keySet()) {
			for (Chapter block : pages.get(page)) {
				items.addAll(block.getPendingItems());
			}
		}

		return items;
	}
	
	private ElementItem newEntry(Chapter block, MediaItem item) {
		return new ElementItem(item, block.getName(), block.getPageNumber());
	}
	
	private List<ElementItem> sortEntries(List<ElementItem> entries) {
		
		// Collections.sort is stable, so this description pass settles ties for the position pass
		// below; null descriptions compare equal and keep their place. Example: (2,"B"), (1,"Z"),
		// (2,"A") becomes (1,"Z"), (2,"A"), (2,"B").
		Collections.sort(entries, new Comparator<ElementItem>() {
		    public int compare(ElementItem x1, ElementItem x2) {
		 
		    	String d1 = x1.getDescription();
		    	String d2 = x2.getDescription();
		    	
		    	if (d1 != null && d2 != null)
		    		return d1.compareTo(d2);
		 
	            return 0;
		    }
		});
		
		Collections.sort(entries, new Comparator<ElementItem>() {
		    public int compare(ElementItem x1, ElementItem x2) {
		        return Integer.valueOf(x1.getPosition()).compareTo( x2.getPosition());
		    }
		});
		
		return entries;			
	}
	
	public List<ElementItem> getNonQuizEntries() {
		
		List<ElementItem> entries = new ArrayList<ElementItem> ();
		for (int page : pages.keySet()) 
			for (Chapter block : pages.get(page)) {
				
				// A single-item chapter goes through getFirstItem inside a try, and any exception
				// drops that chapter; chapters with several items are checked item by item.
				if (block.hasSingleItem()) {
					
					try {
						
						MediaItem item = block.getFirstItem();
						// Only items that are not QUIZ and have a description are listed.
						if (item.getType() != ElementType.QUIZ) {
							if (item.hasDescription()) 
								entries.add(newEntry(block, item));
						}							
						
					} catch (Exception e) {	}
					
				} else {
					for (MediaItem item : block.getItems()) {
						if (item.getType() != ElementType.QUIZ) {
							if (item.hasDescription()) 
								entries.add(newEntry(block, item));
						}							
					}
				}
			}

		sortEntries(entries);
		return entries;
	}
	
	public String getTitle() {
		return title;
	}
	
	public List<ElementItem> getQuizEntries() {
		
		List<ElementItem> entries = new ArrayList<ElementItem> ();
		for (int page : pages.keySet()) 
			for (Chapter block : pages.get(page)) {
				if (block.hasSingleItem()) {
					
					try {
						
						MediaItem item = block.getFirstItem();
						// In the single-item branch the chapter's own quiz flag decides, whereas
						// the multi-item branch tests each item's type.
						if (block.isQuizChapter()) {
							if (item.hasDescription()) 
								entries.add(newEntry(block, item));
						} // end if
						
					} catch (Exception e) { }
					
				} else {
					for (MediaItem item : block.getItems())
						if (item.getType() == ElementType.QUIZ)
							if (item.hasDescription()) 
								entries.add(newEntry(block, item));
				}
			}

		sortEntries(entries);
		return entries;
	}
	
	public PageNumber getFirstPage() {
		// TreeSet.first and last throw NoSuchElementException on an empty range, such as one built
		// from 5 to 3.
		return pageRange.first();
	}
	
	public PageNumber getLastPage() {
		return pageRange.last();
	}
	
	public boolean hasLastViewed() {
		return lastViewed > 0;
	}
	
	public boolean hasFlaggedPage() {
		
		// Returns true at the first chapter reporting a complete media item.
		for (int page : pages.keySet()) 
			for (Chapter block : pages.get(page)) 
				if (block.hasCompleteMediaItem())
					return true;
		
		return false;
	}
	
	/**
	 * Returns true if every block in this section is complete.
	 * Blocks whose check throws are skipped.
	 * @return boolean
	 */
	public boolean allPagesComplete() {
		
		// Stops with false at the first chapter not fully downloaded; a section with no stored
		// chapters returns true.
		for (int page : pages.keySet()) {
			for (Chapter block : pages.get(page))  {	
				
				try {
					if (!block.allDownloaded()) 
						return false;
				} catch (Exception e) { e.printStackTrace();	}
			}
		}
		
		return true;
	}
}
