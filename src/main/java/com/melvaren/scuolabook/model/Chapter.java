package com.melvaren.scuolabook.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Chapter implements Serializable {
	private int page;
	private String name;
	private float left, top, right, bottom;
	private Direction direction;
	private List<MediaItem> items;
	public static enum Direction { LEFT, TOP, RIGHT, BOTTOM }
	
	/**
	 * Re-maps a directional token string into a Direction instance.
	 * @param td The token representing the current object direction.
	 * @return The related Direction one-valued.
	 */
	private Direction parseDirection(String td) {
		// Inverse of getDirectionName; "down" maps to BOTTOM, not "bottom".
		if (td.equals("left"))
			return Direction.LEFT;
		if (td.equals("top"))
			return Direction.TOP;
		if (td.equals("right"))
			return Direction.RIGHT;
		if (td.equals("down"))
			return Direction.BOTTOM;
		// Matching is exact and case-sensitive; any other token throws.
		throw new IndexOutOfBoundsException("Undefined direction: " + td);
	}
	
	public Chapter(String title, int page,
			String label, String icon, float x0, float y0, float x1, float y1) {
		this.page = page;
		this.name = label;
		// Icon must contain a dot; "a_b_left.png" becomes "a_b_left".
		String token = icon.substring(0, icon.indexOf("."));
		// Needs at least three underscore-separated parts; the third selects the direction, here
		// "left".
		direction = parseDirection(token.split("_")[2]);
		left = x0;
		top = y0;
		right = x1;
		bottom = y1;
		items = new ArrayList<MediaItem>();
	}
	
	/**
	 * Returns the numbers of items for a given MediaItem type.
	 * @param type One of the values in the list ElementType
	 * @return The number of elements, or 0 if no items match the
	 * computed search query.
	 */
	public int countOfType(ElementType type) {
		int count = 0;
		for (MediaItem item : items)
			if (item.getType().equals(type))
				++count;
		return count;
	}
	
	/**
	 * Returns the item at the given position.
	 * @param position The position value, must be 0, or higher.
	 * @return The MediaItem instance at the specified location.
	 */
	public MediaItem getItem(int position) {
		return items.get(position);
	}
	
	/**
	 * Returns the current direction name for this object.
	 * @return The direction mapped as string.
	 */
	public String getDirectionName() {
		// Round-trips with parseDirection, so BOTTOM writes back as "down".
		switch (direction) {
		case LEFT: return "left";
		case TOP: return "top";
		case RIGHT: return "right";
		case BOTTOM: return "down";
		default: throw new IndexOutOfBoundsException("Undefined " +
				"direction: " + direction);
		}
	}
	
	/**
	 * Updates the multimedia payload for this chapter.
	 * @param items The new list for the items related to this chapter.
	 */
	public void setItems(List<MediaItem> items) {
		this.items = items;
	}
	
	/**
	 * Returns the bottom coordinate for this chapter.
	 * @return Bottom coordinate value.
	 */
	public float getBottom() {
		return bottom;
	}
	
	/**
	 * Returns the list with the MediaItems associated to this object.
	 * @return The MediaItem list.
	 * @see #getFirstItem()
	 */
	public List<MediaItem> getItems() {
		return items;
	}
	
	/**
	 * Returns the media items of this chapter that are not complete or not
	 * fully downloaded.
	 * @return A list of MediaItem based references about the pending assets.
	 */
	public List<MediaItem> getPendingItems() {
		List<MediaItem> pendingItems = new ArrayList<MediaItem>();
		// Non-media items are never pending, whatever their asset state.
		for (MediaItem current : items)
			if (current.isMediaType()
					&& (!current.isComplete()
							|| !current.areAllDownloaded()))
				pendingItems.add(current);
		return pendingItems;
	}
	
	/**
	 * Returns the first item in the list.
	 * @return The first MediaItem instance of the list.
	 * @see #getItems()
	 */
	public MediaItem getFirstItem() {
		// Throws on an empty item list; callers must ensure at least one item.
		return items.get(0);
	}
	
	/**
	 * Returns the kind associated to the chapter.
	 * @return If it is a single item returns the item type, "multi" otherwise.
	 */
	public String getKind() {
		// An empty chapter reaches getFirstItem and fails rather than returning a kind.
		if (hasMultipleItems())
			return "multi";
		return getFirstItem().getTypeName();
	}
	
	/**
	 * Returns the left start coordinate for this chapter.
	 * @return Left coordinate value.
	 */
	public float getLeft() { return left; }
	
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the page this chapter is on.
	 * @return The page number.
	 */
	public int getPageNumber() {
		return page;
	}
	
	/**
	 * Returns the right end coordinate for this chapter.
	 * @return Right coordinate value.
	 */
	public float getRight() {
		return right;
	}
	
	/**
	 * Returns the subtitle from the first item in the chapter.
	 * @return The subtitle from the first item in this chapter.
	 * @see #getFirstItem()
	 */
	public String getFirstSubtitle() {
		return getFirstItem().getSubtitle();
	}
	
	public float getTop() {
		return top;
	}
	
	/**
	 * Returns the item type of the only item in the chapter.
	 * @return The ElementType assigned to this item. 
	 * @exception Exception If the item count is not 1.
	 */
	public ElementType getType() throws Exception {
		// Zero items also throws here, not only multiple ones.
		if (!hasSingleItem())
			throw new Exception("Cannot read type for multiple multimedia");
		return getFirstItem().getType();
	}
	
	/**
	 * Returns whether the chapter has a single item with a sub-title.
	 * @return {@code false} if the chapter has multiple items, otherwise
	 * whether the first item has a sub-title.
	 * @see #getFirstItem()
	 */
	public boolean hasSingleSubtitle() {
		// An empty chapter reaches getFirstItem and throws.
		if (hasMultipleItems())
			return false;
		else
			return getFirstItem().hasSubtitle();
	}
	
	/**
	 * Returns whether the chapter has more than one multimedia item.
	 * @return {@code true} if the count of items for this chapter is bigger
	 * than one.
	 */
	public boolean hasMultipleItems() {
		return items.size() > 1;
	}
	
	/**
	 * Returns whether the chapter has at least one media item that is
	 * complete.
	 * @return {@code true} if a media-based item is complete.
	 * @see #getItems()
	 * @see MediaItem#isComplete()
	 */
	public boolean hasCompleteMediaItem() {
		// Non-media items never count, even when complete.
		for (MediaItem item : items)
			if (item.isMediaType() && item.isComplete())
				return true;
		return false;
	}
	
	/**
	 * Returns whether the chapter is built for a quiz.
	 * @return {@code true} if the only item of the chapter is a quiz,
	 * {@code false} otherwise.
	 * @exception Exception If the item count is not 1.
	 * @see #getType()
	 */
	public boolean isQuizChapter() throws Exception {
		return getType() == ElementType.QUIZ;
	}
	
	/**
	 * Returns whether the chapter only has a single item inside.
	 * @return {@code true} if the list of reference items has just one item,
	 * {@code false} otherwise.
	 * @see #getItems()
	 */
	public boolean hasSingleItem() {
		return items.size() == 1;
	}
	
	/**
	 * Determines if all items related to this object are downloaded.
	 * @return {@code true} if all items are ready, {@code false} otherwise.
	 * @see #getItems()
	 * @see MediaItem#areAllDownloaded()
	 */
	public boolean allDownloaded() {
		// Non-media items are skipped; an empty chapter counts as downloaded.
		for (MediaItem item : items)
			if (item.isMediaType() && !item.areAllDownloaded())
				return false;
		return true;
	}
	
}
