/*
 * Reads a book's instruments.xml into a TaskList and, when instruments_new.xml also exists, merges
 * the two lists with ListMerger.
 */
package com.melvaren.scuolabook.builder;

import com.melvaren.scuolabook.model.TaskList;
import com.melvaren.scuolabook.parse.InstrumentsParser;
import com.melvaren.scuolabook.storage.FileStore;
import com.melvaren.scuolabook.storage.ListMerger;

import java.io.IOException;

import org.xml.sax.SAXException;

/**
 * Loads the instruments of a book, merging in instruments_new.xml when present
 */
public class InstrumentsLoader {

    private FileStore storage;

	public InstrumentsLoader(FileStore storage) {
        this.storage = storage;
	}

	public TaskList loadInstruments(String bookDir) {
		
		TaskList list = new TaskList();
		try {
            InstrumentsParser parser = new InstrumentsParser(storage);
            list = parser.parseInstruments(bookDir, "instruments.xml");
            // Reading old+new and merging if a new file exists...
            String instPath = bookDir + "instruments_new.xml";
            if (storage.isFile2(instPath)) {
                TaskList list2 = parser.parseInstruments(bookDir, "instruments_new.xml");
                ListMerger rm = new ListMerger();
                // The merged list replaces the one read from instruments.xml alone.
                list = rm.mergeLists(list, list2);
            }
        } catch (IOException e) {
            // A read or parse error is only printed. The result is then an empty list, or the
            // unmerged list when only instruments_new.xml failed.
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
		return list;
	}
}
