package com.melvaren.scuolabook.model;

import com.melvaren.scuolabook.exception.DataException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MediaItem implements Serializable {
	private int position;
	private String code;
	private ElementType type;
	private String description;
	private String link;
	private String subtitle;
	private String baseUrl;
	private List<MediaAsset> assets;
	
	
	/**
	 * A null description stays null; toString then prints "null".
	 */
	public MediaItem(String baseUrl,
			ElementType type, String description, String uuid,
			String lnk, int pos, String subtitle) {
		this.baseUrl = baseUrl;
		this.type = type;
		
		// Remove newlines and trim every excess whitespace.
		if (description != null)
			this.description = description
					.replaceAll("[\n\r]+", " ").trim();
		
		this.code = uuid;
		this.position = pos;
		this.subtitle = subtitle;
		
		// Rebuild the link for this type.
		if (type == ElementType.EXTERNAL_LINK) {
			if (lnk != null && !lnk.startsWith("http"))
				lnk = "http://" + lnk;
		}
		this.link = lnk;
		assets = new ArrayList<MediaAsset>();
	}
	
	/**
	 * HTML5 builds from the item link, so it needs no asset; other types need a non-null asset.
	 */
	private String buildUrl(MediaAsset asset) {
		switch (type) {
		case HTML5:
			return getBaseDirectory()
					+ "/" + link;
		default:
			return getBaseDirectory()
					+ "/" + asset.getSource();
		}
	}
	
	private void validate() throws DataException {
		// Only media types with assets are checked; a zero total usually means no asset has a size
		// key.
		if (hasAssets() && isMediaType()
				&& getTotalSize() == 0)
			throw new DataException("Size cannot be 0 for type: "
					+ type.toString()
					);
	}
	
	/**
	 * Returns the base directory for some multimedia file related to this type.
	 * @return The path for the base directory.
	 */
	public String getBaseDirectory() {
		// baseUrl is concatenated as is, so it must end with a separator: "/b/1/" gives
		// "/b/1/audio".
		switch (type) {
		case AUDIO: return baseUrl + "audio";
		case DOCUMENT: return baseUrl + "doc";
		case GALLERY: return baseUrl + "gallery";
		case HTML5: return baseUrl + "html5";
		case NOTE: return baseUrl + "note";
		case QUIZ: return baseUrl + "quiz";
		case UPDATE: return baseUrl + "update";
		case VIDEO: return baseUrl + "video";
		case ZOOM: return baseUrl + "zoom";
		case DOWNLOAD: return baseUrl + "download";
		// EXTERNAL_LINK and GO_TO_PAGE have no directory and end up here.
		default: throw new IndexOutOfBoundsException("Undefined type: " + type);
		}
	}
	
	/**
	 * Updates the assets list for this multimedia item.
	 * @param assets The list with the assets for this multimedia item.
	 */
	public void setAssets(List<MediaAsset> assets) {
		this.assets = assets;
		
		// A validation failure is only printed; the new list stays assigned. A null list throws
		// NullPointerException from validate.
		try {
			validate();
		} catch (DataException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the first asset encountered for a multimedia item.
	 * @return A reference for the first asset in the list or {@code null} if no
	 * asset exists.
	 */
	public MediaAsset getFirstAsset() {
		if (assets != null && assets.size() > 0)
			return assets.get(0);
		return null;
	}
	
	/**
	 * Returns the raw type name for this item.
	 * @return The raw type name.
	 */
	public String getTypeName() {
		// These names differ from the directory names for DOCUMENT and NOTE.
		switch (type) {
		case AUDIO: return "audio";
		case DOCUMENT: return "aggiuntivi";
		case EXTERNAL_LINK: return "link_est";
		case GALLERY: return "gallery";
		case GO_TO_PAGE: return "link_int";
		case HTML5: return "html5";
		case UPDATE: return "update";
		case NOTE: return "approfondimento";
		case QUIZ: return "quiz";
		case VIDEO: return "video";
		case ZOOM: return "zoom";
		case DOWNLOAD: return "download";
		default: throw new IndexOutOfBoundsException("Undefined type: " + type);
		}
	}
	
	/**
	 * Returns the position for a multimedia item.
	 * @return The position value.
	 */
	public int getPosition() {
		return position;
	}
	
	/**
	 * Returns the type of this multimedia item.
	 * @return One of the items in the list {@link ElementType}.
	 */
	public ElementType getType() {
		return type;
	}
	
	/**
	 * Returns the link embedded in the current multimedia item.
	 * @return A valid web address
	 */
	public String getLink() {
		return link;
	}
	
	/**
	 * Returns the internal code for this item.
	 * @return Internal multimedia identifier.
	 */
	public String getCode() {
		return this.code;
	}
	
	/**
	 * Returns the description of this element. If the current multimedia item
	 * is a quiz the title of its first asset is returned.
	 * @return A string containing the description or title.
	 */
	public String getDisplayTitle() {
		// A quiz without assets yields an empty string, never null.
		if (isQuiz())
			if (getFirstAsset() != null)
				return getFirstAsset().getTitle();
			else return "";
		else return description;
	}
	
	public String getSubtitle() {
		return subtitle;
	}
	
	public String getUrl() {
		// Link-based types return the stored link without touching assets.
		if (type == ElementType.EXTERNAL_LINK || type == ElementType.GO_TO_PAGE)
			return link;
		if (type == ElementType.DOWNLOAD)
			return link;
		// Types without a base directory or without assets fail here.
		return buildUrl(getFirstAsset());
	}
	
	public List<MediaAsset> getAssets() {
		return assets;
	}
	
	/**
	 * Returns the sum of the payload size of all assets for this item.
	 * @return The payload size in bytes.
	 */
	public long getTotalSize() {
		long size = 0;
		// Each asset parses its size from metadata; a missing size contributes 0.
		for (MediaAsset info : assets)
			size += info.getSize();
		return size;
	}
	
	/**
	 * Returns whether the object has any assets related.
	 * @return {@code true} if this object has at least one piece in its asset
	 * list, {@code false} otherwise.
	 */
	public boolean hasAssets() {
		return this.assets.size() > 0;
	}
	
	/**
	 * Returns whether the description string contains a non-empty description.
	 * @return {@code true} if this object has a description, {@code false}
	 * otherwise.
	 */
	public boolean hasDescription() {
		return description != null && !description.isEmpty();
	}
	
	/**
	 * Returns whether the subtitle string contains a non-empty subtitle.
	 * @return {@code true} if this object has a sub-title, {@code false}
	 * otherwise.
	 */
	public boolean hasSubtitle() {
		return subtitle != null && !subtitle.isEmpty();
	}
	
	/**
	 * Determines whether the current multimedia item is related to a physical
	 * file on disk.
	 * @return {@code true} if this type has associated a file on disk,
	 * {@code false} otherwise.
	 */
	public boolean isMediaType() {
		switch (type) {
		case DOWNLOAD:
		case NOTE:
		case QUIZ:
		case GO_TO_PAGE:
		case EXTERNAL_LINK: return false;
		default: return true;
		}
	}
	
	/**
	 * Detects if all assets related to this object are completed.
	 * @return {@code true} if all assets are completed successfully, {@code
	 * false} otherwise.
	 */
	public boolean isComplete() {
		// An item without assets is never complete.
		if (assets.isEmpty())
			return false;
		
		for (MediaAsset asset : assets) {
			// Quizzes are not media types but still require every asset file on disk.
			if (isQuiz() && !asset.isFileAvailable())
				return false;
			else if (isMediaType() && !asset.isFileAvailable())
				return false;
		}
		return true;
	}
	
	/**
	 * Returns whether the multimedia item is related to a quiz.
	 * @return {@code true} if this type is related to a quiz, {@code false}
	 * otherwise.
	 */
	public boolean isQuiz() {
		return getType() == ElementType.QUIZ;
	}
	
	/**
	 * Determines if all assets related to this type are downloaded.
	 * @return {@code true} if all assets are present, {@code false} otherwise.
	 */
	public boolean areAllDownloaded() {
		// Uses needsDownload as "ready": true only for files on disk without a pending revision.
		// An empty list yields true.
		for (MediaAsset asset : assets)
			if (!asset.needsDownload())
				return false;
		return true;
	}
	
	@Override
	public String toString() {
		return String.format("%s - %s", type, description);
	}
}
