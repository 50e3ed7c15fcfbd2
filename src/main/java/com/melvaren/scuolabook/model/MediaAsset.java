package com.melvaren.scuolabook.model;

import com.melvaren.scuolabook.storage.FileStore;
import java.io.Serializable;

public class MediaAsset
	implements Serializable {
	
	private FileStore file;
	private String path;
	
	private ItemNode index;
	private AttributeMap metadata;
	
	public MediaAsset(FileStore file, String path,
			AttributeMap metadata, ItemNode index) {
		// At least one map is required; file is not checked and isFileAvailable dereferences it.
		if (metadata == null && index == null)
			throw new NullPointerException("Asset or index must be set");
		
		this.file = file;
		this.path = path;
		this.metadata = metadata;
		this.index = index;
	}
	
	private String getIndexedString(String key) {
		if (hasIndexKey(key))
			return String.valueOf(index.get(key));
		return "";
	}
	
	private boolean hasMetadataKey(String key) {
		return metadata != null && metadata.containsKey(key);
	}
	
	private boolean hasIndexKey(String key) {
		return index != null && index.containsKey(key);
	}
	
	public AttributeMap getMetadata() {
		return metadata;
	}
	
	/**
	 * Returns the description for this asset.
	 * @return The associated description or {@code empty} if none is set.
	 */
	public String getDescription() {
		return getIndexedString("description");
	}
	
	/**
	 * Returns the size in bytes for this asset.
	 * @return A number in Bytes.
	 */
	public long getSize() {
		// A pending revision's size takes precedence over the current size.
		if (hasMetadataKey("revision")) {
			String value = (String) ((AttributeMap) metadata.get("revision")).get("size");
			// Values are stored as strings; a non-numeric one throws NumberFormatException, one
			// beyond int range too.
			return Integer.valueOf(value).intValue();
		}
		else if (hasMetadataKey("size")) {
			String value = (String) metadata.get("size");
			return Integer.valueOf(value).intValue();
		}
		else {
			System.out.println(getSource());
			// Zero makes MediaItem validation reject media items with assets.
			return 0L;
		}
	}
	
	/**
	 * Returns the path relative to this asset.
	 * @return A pseudo path.
	 */
	public String getSource() {
		return getIndexedString("src");
	}
	
	/**
	 * Returns the subtitle for this asset.
	 * @return The associated subtitle or {@code empty} if none is set.
	 */
	public String getSubtitle() {
		return getIndexedString("subtitle");
	}
	
	/**
	 * Returns the title from this asset.
	 * @return The associated title or {@code empty} if none is set.
	 */
	public String getTitle() {
		return getIndexedString("title");
	}
	
	/**
	 * Returns whether the metadata map is set.
	 * @return {@code true} if the metadata map is present, {@code false}
	 * otherwise.
	 */
	public boolean hasMetadataMap() {
		return metadata != null;
	}
	
	/**
	 * Returns whether a sub-title is set.
	 * @return {@code true} if a sub-title has been set, {@code false} otherwise.
	 */
	public boolean hasSubtitle() {
		return hasIndexKey("subtitle");
	}
	
	/**
	 * Returns whether a title is set.
	 * @return {@code true} if a title has been set, {@code false} otherwise.
	 */
	public boolean hasTitle() {
		return hasIndexKey("title");
	}
	
	/**
	 * Returns whether a file path in the filesystem exists for this asset.
	 * @return {@code true} if this file exists on disk, {@code false}
	 * otherwise.
	 */
	public boolean isFileAvailable() {
		return file.isFile2(path);
	}
	
	/**
	 * Determines whether this asset is on disk with no pending revision.
	 * @return {@code true} if the file related to this asset is ready,
	 * {@code false} otherwise.
	 */
	public boolean needsDownload() {
		// True only when the file exists and no "revision" entry is pending.
		return isFileAvailable() && !hasMetadataKey("revision");
	}
	
	
	@Override
	public String toString() {
		return String.format("%s - %s", getTitle(), getSource());
	}
}
