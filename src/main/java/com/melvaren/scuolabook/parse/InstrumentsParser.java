/*
 * Reads the instruments index file from the file store, takes the "instrument" elements under its
 * "instruments" element and turns each one into a Volume added to a TaskList. Each Volume gets the
 * label, version, md5, size, base URL and relative execution path read from the instrument's child
 * elements. All Volumes share the same tools directory, booksPath followed by "tools/".
 */
package com.melvaren.scuolabook.parse;

import com.melvaren.scuolabook.model.TaskList;
import com.melvaren.scuolabook.model.Volume;
import com.melvaren.scuolabook.storage.FileStore;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InstrumentsParser extends XmlReader {
	private FileStore fileStore;

	public InstrumentsParser(FileStore fileStore) {
		super();
		this.fileStore = fileStore;
	}

	public TaskList parseInstruments(String booksPath, String instrumentsIndexFile) throws IOException, SAXException {
		TaskList volumes = new TaskList();

		// booksPath is joined directly to the index file name and to "tools/", so it needs a
		// trailing slash, as in "books/" + "instruments.xml".
		String toc = fileStore.readText(booksPath + instrumentsIndexFile);
		NodeList instrumentList = parseChildElements(toc, "instruments");
		if (instrumentList == null) return volumes; // No 'instruments' element found.
		String toolsPath = booksPath + "tools/";
		for (int i = 0; i < instrumentList.getLength(); ++i) {
			Node volumeNode = instrumentList.item(i);
			if (volumeNode.getNodeType() == Node.ELEMENT_NODE && volumeNode.getNodeName().equals("instrument")) {
				Map<String, String> volumeData = new HashMap<String, String>();

				// Get the attributes of each instrument element.
				NodeList volumePropertyList = volumeNode.getChildNodes();
				for (int j = 0; j < volumePropertyList.getLength(); ++j) {
					Node volumeProperty = volumePropertyList.item(j);
					// Empty child elements are not filtered out. An element with no children makes
					// getFirstChild() return null, and the NullPointerException leaves this
					// method.
					if (volumeProperty.getNodeType() == Node.ELEMENT_NODE) volumeData.put(volumeProperty.getNodeName(), volumeProperty.getFirstChild().getNodeValue());
				}

				String volumeName = volumeData.get("label");
				// version and size must be integer text. A missing or non-numeric value throws
				// NumberFormatException, which is not caught here, so one bad instrument makes the
				// whole call fail.
				int volumeVersion = Integer.valueOf(volumeData.get("version"));
				String volumeHash = volumeData.get("md5");
				int size = Integer.valueOf(volumeData.get("size"));
				String baseURL = volumeData.get("baseURL");
				String execution = volumeData.get("relativePathExecution");

				Volume volume = new Volume(fileStore, volumeName, volumeVersion, size, volumeHash, baseURL, toolsPath, execution);
				volumes.add(volume);
			}
		}
		return volumes;
	}
}
