package com.melvaren.scuolabook.model;

import com.google.inject.Inject;
import com.melvaren.scuolabook.StoragePaths;
import com.melvaren.scuolabook.auth.AccountSession;
import com.melvaren.scuolabook.storage.LocalFileStore;
import com.melvaren.scuolabook.storage.ViewUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * The Class BookEntry.
 */
public class BookEntry implements Serializable {
	
	/**
	 * The Enum BookSource.
	 */
	public static enum BookSource {
		SB, SBI, MP;
		
		/**
		 * From code.
		 *
		 * @param code the code
		 * @return the book source
		 */
		public static BookSource fromCode(int code) {
			
			// 0 gives SB and 1 gives SBI. Every other code, including negatives, falls back to MP.
			switch (code) {
				case 0: return BookSource.SB;
				case 1: return BookSource.SBI;
			}
					
			return BookSource.MP;
		}
		
		/**
		 * Matching is case-sensitive and unknown names give MP. A null name throws
		 * NullPointerException.
		 */
		public static BookSource fromName(String name) {
			
			if (name.equals("SB")) return SB;
			if (name.equals("SBI")) return SBI;
					
			return BookSource.MP;
		}
	}
	
	/** The owner ref. */
	@Inject
	AccountSession ownerRef;
	
	private String key;
	private String title;
	private String author;
	private String hash;
	private int spineVersion;
	private int lastReadPage;
	private int numberOfPages;
	private float megabytes;
	private long id;
	
	private BookFile oldLicence;
	private SectionList sections;
	private TaskList tasks;
	private int quizCount;
	private BookSource source;
	private int serial;
	private int attempts;
	private int flags;
	private int blocksVersion;
	private int instrumentsVersion;
	private int level;
	private int rank;
	private int assetsVersion;
	private int itemsVersion;
	private String fileFormat;
	private UserAccount owner;

	private String publisher;
	private BookFile currentLicence;
	private String timestamp;
	
	private BookFile trialLicence;
	private BookFile pendingLicence;
	private BookFile activeLicence;
	
	private int order;
	private boolean downloading;
	
	/**
	 * Because this returns true, isComplete for an SBI source is the same as hasCoreLicences.
	 */
	private boolean alwaysAllowed() {
		return true;
	}
	
	/**
	 * Instantiates a new book entry.
	 *
	 * @param owner the owner
	 * @param source the source
	 * @param key the key
	 * @param title the title
	 * @param author the author
	 * @param publisher the publisher
	 * @param numberOfPages the number of pages
	 * @param megabytes the size in megabytes
	 * @param serial the serial
	 * @param flags the flags
	 * @param attempts the attempts
	 * @param spineVersion the spine version
	 * @param itemsVersion the items version
	 * @param blocksVersion the blocks version
	 * @param instrumentsVersion the instruments version
	 * @param assetsVersion the assets version
	 * @param level the level
	 * @param fileFormat the file format
	 * @param hash the hash
	 */
	public BookEntry(UserAccount owner, BookSource source, String key, String title, String author, String publisher, 
			int numberOfPages, float megabytes, int serial, int flags, int attempts, 
			int spineVersion, int itemsVersion, int blocksVersion, int instrumentsVersion, int assetsVersion, int level, String fileFormat, String hash) {

		this.owner = owner;
		this.source = source;
		this.key = key;
		this.title = title;
		this.author = author;
		this.publisher = publisher;
		this.numberOfPages = numberOfPages;
		this.megabytes = megabytes;
		this.serial = serial;
		this.flags = flags;
		this.attempts = attempts;
		this.spineVersion = spineVersion;
		this.itemsVersion = itemsVersion;
		this.blocksVersion = blocksVersion;
		this.instrumentsVersion = instrumentsVersion;
		this.assetsVersion = assetsVersion;
		this.level = level;
		this.fileFormat = fileFormat;
		this.hash = hash;
		
		// Starts with empty lists so that hasTasks, allTasksDone and isAccessible work before any
		// setter is called.
		this.sections = new SectionList();
		this.tasks = new TaskList();
	}
	
	/**
	 * Gets the trial licence.
	 *
	 * @return the trial licence
	 */
	public BookFile getTrialLicence() {
		return trialLicence;
	}
	
	/**
	 * Returns true if this book entry has any tasks.
	 * 
	 * @return boolean
	 */
	public boolean hasTasks() {
		return tasks.size() > 0;
	}
	
	/**
	 * Gets the level.
	 *
	 * @return the level
	 */
	public int getLevel() {
		return level;
	}
	
	/**
	 * Gets the key.
	 *
	 * @return the key
	 */
	public String getKey() {	
		return key;
	}
	
	/**
	 * Gets the spine version.
	 *
	 * @return the spine version
	 */
	public int getSpineVersion() {
		return spineVersion;
	}

	/**
	 * Requires the current, active and pending licences. The trial and old licences are not
	 * checked.
	 */
	private boolean hasCoreLicences() {
		return currentLicence != null && activeLicence != null && pendingLicence != null;
	} 
	
	/**
	 * Returns true if every task of this book is an accessibility edition.
	 * 
	 * @return boolean
	 */
	public boolean allTasksDone() {
		
		// An empty task list returns true.
		for (Volume volume : tasks) 
			if (!volume.isAccessibilityEdition()) return false;
		
		return true;
	}
	
	/**
	 * Gets the timestamp.
	 *
	 * @return the timestamp
	 */
	public String getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Gets the title.
	 *
	 * @return the title
	 */
	public String getTitle() {	
		return title;
	}
	
	/**
	 * Gets the path for.
	 *
	 * @param type the type of file to locate
	 * @return the path
	 */
	public String getPathFor(BookFile.FileType type) {
		
		// The two image types resolve to the preview folder. Every other file type resolves to the
		// book storage folder.
		switch (type) {
			case HIGH_RES_IMAGE:
			case LOW_RES_IMAGE: 
				return getPreviewPath();
			
			default:
				return getStoragePath();
		}
	}
	
	/**
	 * Gets the number of pages.
	 *
	 * @return the number of pages
	 */
	public int getNumberOfPages() { 
		return numberOfPages; 
	}
	
	/**
	 * Returns the combined total of the current and old licences.
	 * 
	 * @return long
	 */
	public long getTotalSize() {
		
		// A missing licence adds nothing, so the result is 0 when both are absent.
		int total = 0;
		
		if (currentLicence != null)
			total += currentLicence.getPages();
		
		if (oldLicence != null)
			total += oldLicence.getPages();
		
		return total;
	}

	/**
	 * Sets the sections.
	 *
	 * @param sections the new sections
	 */
	public void setSections(SectionList sections) {
		this.sections = sections;
	}
	
	/**
	 * Gets the source.
	 *
	 * @return the source
	 */
	public BookSource getSource() {
		return source;
	}

	/**
	 * Gets the serial.
	 *
	 * @return the serial
	 */
	public int getSerial() {
		return serial;
	}
	
	/**
	 * Gets the images path of this book.
	 *
	 * @return the preview path
	 */
	public String getPreviewPath() {	
		// Built from the owner field's name and the key. The injected ownerRef is not consulted.
		return LocalFileStore.getImagesPath(owner.getName(), key);
	}
	
	/**
	 * Gets the storage path.
	 *
	 * @return the storage path
	 */
	public String getStoragePath() {
	
		// Requires the owner field itself to be set, except for the guide. The getOwner fallback is
		// not used here.
		if (owner == null && isGuide()) return StoragePaths.guideDir;
		if (owner == null)
			throw new NullPointerException("Owner cannot be null");
		
		return LocalFileStore.getBooksPath(owner.getName(), key);
	}
	
	/**
	 * Gets the hash.
	 *
	 * @return the hash
	 */
	public String getHash() {
		return hash;
	}

	/**
	 * Gets the sections.
	 *
	 * @return the sections
	 */
	public SectionList getSections() {
		return sections;
	}
	
	/**
	 * Gets the author.
	 *
	 * @return the author
	 */
	public String getAuthor() {
		return author;
	}
	
	/**
	 * Gets the attempts.
	 *
	 * @return the attempts
	 */
	public int getAttempts() {
		return attempts;
	}
	
	/**
	 * Gets the publisher.
	 *
	 * @return the publisher
	 */
	public String getPublisher() {
		return publisher;
	}
	
	/**
	 * Gets the size mb.
	 *
	 * @return the size mb
	 */
	public float getSizeMb() {
		// Requires currentLicence to be set.
		return ViewUtils.toMegabytes(currentLicence.getPages());
	}
	
	/**
	 * Gets the flags.
	 *
	 * @return the flags
	 */
	public int getFlags() {
		return flags;
	}
	
	/**
	 * Gets the blocks version.
	 *
	 * @return the blocks version
	 */
	public int getBlocksVersion() {
		return blocksVersion;
	}
	
	/**
	 * Gets the instruments version.
	 *
	 * @return the instruments version
	 */
	public int getInstrumentsVersion() {
		return instrumentsVersion;
	}
	
	/**
	 * Gets the assets version.
	 *
	 * @return the assets version
	 */
	public int getAssetsVersion() {
		return assetsVersion;
	}
	
	/**
	 * Gets the items version.
	 *
	 * @return the items version
	 */
	public int getItemsVersion() {
		return itemsVersion;
	}
	
	/**
	 * Gets the file format.
	 *
	 * @return the file format
	 */
	public String getFileFormat() {
		return fileFormat;
	}
	
	/**
	 * Gets the owner.
	 * 
	 * @return the owner
	 */
	public UserAccount getOwner() {
		// Prefers the explicit owner and falls back to the injected session account. Returns null
		// only when neither is present.
		return owner == null && ownerRef == null ? null : (owner == null ? ownerRef.getAccount() : owner);
	}
	
	/**
	 * Sets the blocks version.
	 *
	 * @param blocksVersion the blocks version
	 */
	public void setBlocksVersion(int blocksVersion) {
		this.blocksVersion = blocksVersion;
	}

	/**
	 * Sets the instruments version.
	 *
	 * @param instrumentsVersion the instruments version
	 */
	public void setInstrumentsVersion(int instrumentsVersion) {
		this.instrumentsVersion = instrumentsVersion;
	}

	/**
	 * Sets the assets version.
	 *
	 * @param assetsVersion the assets version
	 */
	public void setAssetsVersion(int assetsVersion) {
		this.assetsVersion = assetsVersion;
	}

	/**
	 * Sets the items version.
	 *
	 * @param itemsVersion the items version
	 */
	public void setItemsVersion(int itemsVersion) {
		this.itemsVersion = itemsVersion;
	}

	/**
	 * Gets the row id.
	 *
	 * @return the row id
	 */
	public long getId() {
		return id;
	}
	
	/**
	 * Sets the row id.
	 *
	 * @param id the new row id
	 */
	public void setId(long id) {
		this.id = id;
	}
	
	public void ignoreDate(Date date) {
		
	}

	/**
	 * Gets the size in megabytes.
	 *
	 * @return the size in megabytes
	 */
	public float getMegabytes() {
		return megabytes;
	}

	public int getQuizCount() {
		return quizCount;
	}

	public void setQuizCount(int quizCount) {
		this.quizCount = quizCount;
	}

	public BookFile getActiveLicence() {
		return activeLicence;
	}
	
	public void setActiveLicence(BookFile activeLicence) {
		this.activeLicence = activeLicence;
	}
	
	/**
	 * A guide always counts as licensed. Otherwise the current licence must be verified, and so
	 * must the old licence when one exists.
	 */
	public boolean isLicensed() {
		
		if (isGuide())
			return true;
		
		if (currentLicence == null) return false;
		if (oldLicence == null) return currentLicence.isVerified();
		
		return oldLicence.isVerified() && currentLicence.isVerified();
	}
	
	/**
	 * Any task makes the book accessible. Otherwise it needs a verified trial licence or a section
	 * with a flagged page. Once access is true, the || skips the remaining hasFlaggedPage calls.
	 */
	public boolean isAccessible() {
		
		boolean access = false;
		
		if (hasTrialLicence())
			access = getTrialLicence().isVerified();
		
		for (Section section : getSections())
			access = access || section.hasFlaggedPage();
		
		return tasks.size() > 0 ? true : access;
	}
	
	public int getOrder() {
		return order;
	}
	
	public void setOrder(int order) {
		this.order = order;
	}
	
	public boolean isGuide() {
		// The comparison is case-sensitive. A null key throws.
		return key.equals("guide");
	}
	
	public boolean isComplete() {
		return isSbiSource() ? hasCoreLicences() && alwaysAllowed() : hasCoreLicences();
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public boolean isSbiSource() {
		return source == BookSource.SBI;
	}

	public void setTasks(TaskList tasks) {
		this.tasks = tasks;
	}

	public BookFile getCurrentLicence() {
		return currentLicence;
	}

	public BookFile getOldLicence() {
		return oldLicence;
	}

	public void setCurrentLicence(BookFile currentLicence) {
		this.currentLicence = currentLicence;
	}
	
	public void setOldLicence(BookFile oldLicence) {
		this.oldLicence = oldLicence;
	}
	
	/**
	 * Sets the trial licence.
	 *
	 * @param trialLicence the new trial licence
	 */
	public void setTrialLicence(BookFile trialLicence) {
		this.trialLicence = trialLicence;
	}

	/**
	 * Checks for trial licence.
	 *
	 * @return true, if successful
	 */
	public boolean hasTrialLicence() {
		return trialLicence != null;
	}
	
	/**
	 * Gets the tasks.
	 *
	 * @return the tasks
	 */
	public TaskList getTasks() {
		return tasks;
	}

	/**
	 * Checks for owner.
	 *
	 * @return true, if successful
	 */
	public boolean hasOwner() {
		return owner != null;
	}
	
	public void setOwner(UserAccount owner) {
		this.owner = owner;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		
		// Identity is the owner name plus the key. Both entries must have the owner and key fields
		// set.
		if (o instanceof BookEntry) {
			
			BookEntry entry = (BookEntry)o;
			return owner.getName().equals(entry.owner.getName()) && key.equals(entry.key);
		}
		
		return false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		
		// Equal entries share the same name and key, so they hash the same. Entries missing either
		// field all hash to 0.
		if (owner != null && key != null)
			return owner.getName().hashCode() + key.hashCode();
		
		return 0;
	}

	/**
	 * Follows the same rule as isLicensed but checks isEnabled, and guides get no exemption.
	 */
	public boolean isActivated() {
		
		if (currentLicence == null) return false;
		if (oldLicence == null) return currentLicence.isEnabled();
		
		return oldLicence.isEnabled() && currentLicence.isEnabled();
	}

	/**
	 * Checks for same serial.
	 *
	 * @param entry the entry
	 * @return true, if successful
	 */
	public boolean hasSameSerial(BookEntry entry) {
		return getSerial() == entry.getSerial();
	}
	
	public void setRank(int rank) {
		this.rank = rank;
	}
	
	public int getRank() {
		return rank;
	}
	
	public void setSpineVersion(int spineVersion) {
		this.spineVersion = spineVersion;
	}
	
	public int getLastReadPage() {
		return lastReadPage;
	}
	
	public void setLastReadPage(int page) {
		this.lastReadPage = page;
	}
	
	public boolean isInfoLoaded() {
		return sections != null && sections.size() > 0;
	}
	
	public boolean isDownloading() {
		return downloading;
	}
	
	public void setDownloading(boolean downloading) {
		this.downloading = downloading;
	}
	
	/** No state marks a book as synchronized: every book syncs when it is shown and closed. */
	public boolean isSynchronized() {
		return false;
	}
	
	public BookFile getPendingLicence() {
		return pendingLicence;
	}
	
	public void setPendingLicence(BookFile pendingLicence) {
		this.pendingLicence = pendingLicence;
	}
}
