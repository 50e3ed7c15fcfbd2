package com.melvaren.scuolabook.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.artifex.mupdf.fitz.IMuPDFCore;
import com.melvaren.scuolabook.R;
import com.melvaren.scuolabook.exception.FormatException;
import com.melvaren.scuolabook.exception.NetworkException;
import com.melvaren.scuolabook.module.DocumentFactory;
import com.melvaren.scuolabook.storage.ViewUtils;

import lombok.SneakyThrows;

/**
 * Opens a book through the factory, then polls every 500 ms to show one page in portrait and two
 * in landscape.
 */
public class DocumentLoader {

	private IMuPDFCore document;
	private IdNameMap labels;
	private Context context;
	
	/**
	 * Starts as portrait, so if the first poll happens in landscape it switches to two pages.
	 */
	private Boolean lastPortrait = true;
	private Handler handler = new Handler();
	private Runnable orientationWatcher = new Runnable() {
		
		public void run() {
			
			Boolean isPortrait = context.getResources().getBoolean(R.bool.isPortrait);
			// Both values are autoboxed through Boolean.valueOf, so they are the shared TRUE/FALSE
			// instances and != compares them correctly.
			if (isPortrait != lastPortrait) {
				
				lastPortrait = isPortrait;
				try {
					
					document.setDisplayPages(lastPortrait ? 1 : 2);
					document.reload();
					
				} catch (Exception e) {
					Log.i("EXC", e.getMessage());
				}
			}
			
			// Reschedules itself and keeps running until close removes the callbacks.
			handler.postDelayed(orientationWatcher, 500);
		}
	};
	
	@SneakyThrows
	public DocumentLoader(Context context, DocumentFactory factory, BookEntry book, IdNameMap labels, String deviceId) {
		
		this.labels = labels;
		this.context = context;
		
		try {
			
			BookFile licence = book.getCurrentLicence();
			
			// file is guide
			
			if (book.isGuide()) {
				
				// A guide is opened without a key.
				document = factory.openDocument(licence.getFullPath(), 256);
				
			} else {
				
				// verify licence file
				
				if (licence.isVerified()) {
					
					String activationKey = licence.getActKey();
					
					if (activationKey != null) {
						
						long key = ViewUtils.xorHexValues(book.getOwner().getName().toLowerCase(), deviceId, activationKey);
						// Cached licences derive the key from the owner's default title instead of
						// the lowercased name.
						if (licence.isCached()) key = ViewUtils.xorHexValues(book.getOwner().getDefaultTitle(), deviceId, activationKey);
						
						// create document
						
						try {
							
							// A key of 0 or less leaves the document null without an exception.
							// isValidPage then returns false for every index.
							if (key > 0)
								document = factory.openDocument(licence.getFullPath(), key, 256);
									
						} catch (Exception e) { 
							
							ViewUtils.logEvent("me", "ex on open book", book.getKey(), "key: "
									+ activationKey + " e : " + e.getMessage()); 
							throw new NetworkException("Exception in factory.create for " + licence.toString()
									+ " isOld:  " + licence.isCached() + " deviceID: " + deviceId
									+ " usernameToLower "
									+ book.getOwner().getName().toLowerCase()
									+ " activationKey " + activationKey + " key : " + key
									+ " book.getOwner().getOldSessionId(): "
									+ book.getOwner().getDefaultTitle(), e); 
						}
						
					} else {
						
						// A verified licence without an activation key is rejected.
						throw new FormatException("Activation code cannot be null: " + licence.getFileName());
					}
					
				} else {
					
					// without a verified licence nothing is opened and the orientation watcher is not started
					return;
				}
			}
			
			// The watcher starts only when the constructor reaches this point.
			handler.postDelayed(orientationWatcher, 500);
			
		} catch (NetworkException e) {
			// @SneakyThrows lets the checked exceptions leave the constructor without being
			// declared.
			throw e;
		}
	}
	
	/**
	 * Converts the given page label or number to an appropriate page index.
	 * If labels are provided, it will search the labels and provide
	 * the index according to that. If labels are not provided, it will
	 * simply return the label, considered during this process to be
	 * the page number.
	 *
	 * @param name the name
	 * @return the int
	 */
	public int toPageIndex(String name) {
		
		// When labels exist, the lookup is delegated and no range check is done here.
		if (labels != null)
			return labels.findId(name);
		
		int index = 1;
		try {
			
			index = Integer.valueOf(name);
			
		} catch (NumberFormatException e) { 
			e.printStackTrace();	
		}
		
		// A name that does not parse, or is out of range, falls back to page 1.
		return isValidPage(index) ? index : 1;
	}
	
	/**
	 * Converts the given page index to an appropriate page label. If document labels are
	 * provided, those will be used instead. 
	 *
	 * @param index the index
	 * @return the string
	 */
	public String toPageLabel(int index) {
		
		if (labels != null)
			return labels.findName(index);
		
		return isValidPage(index) ? String.valueOf(index) : "1";
	}
	
	/**
	 * Close.
	 */
	public void close() {
		// The document is null when a key of 0 or less opened nothing. Removing the callbacks stops
		// the orientation polling.
		if (document != null) document.destroying();
		document = null;
		handler.removeCallbacks(orientationWatcher);
	}
	
	/**
	 * Last page index.
	 *
	 * @return the int
	 */
	public int lastPageIndex() {
		// For a 10-page document this returns 9, while isValidPage accepts 1 to 10.
		return document.getPageCount() - 1;
	}
	
	/**
	 * Checks if is valid page.
	 *
	 * @param index the index
	 * @return true, if is valid page
	 */
	public boolean isValidPage(int index) {
		
		if (document == null)
			return false;
		
		return index > 0 && index <= document.getPageCount();
	}

	public IMuPDFCore getDocument() {
		return document;
	}
}
