/*
 * Reads the "block" elements under "blocks" in the given input and turns each one into a Section,
 * collected in a SectionList in document order. Each Section takes its label and page range from
 * the block's child elements. The children are first gathered into a name-to-text map, so their
 * order within a block does not matter and a repeated child keeps its last value.
 */
package com.melvaren.scuolabook.parse;

import com.melvaren.scuolabook.model.PageRange;
import com.melvaren.scuolabook.model.Section;
import com.melvaren.scuolabook.model.SectionList;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BlocksParser extends XmlReader {
	/**
	 * Returns a SectionList from the given XML, using PageRange and Section.
	 */
	public SectionList parseBlocks(String fileName) throws SAXException {
		SectionList sectionList = new SectionList();

		NodeList blockList = parseChildElements(fileName, "blocks");
		if (blockList == null) return sectionList; // No 'blocks' element found.
		for (int i = 0; i < blockList.getLength(); ++i) {
			Node blockNode = blockList.item(i);
			if (blockNode.getNodeType() == Node.ELEMENT_NODE && blockNode.getNodeName().equals("block")) {
				Map<String, String> section = new HashMap<String, String>();

				// Get the attributes of each block element.
				NodeList blockPropertyList = blockNode.getChildNodes();
				for (int j = 0; j < blockPropertyList.getLength(); ++j) {
					Node blockProperty = blockPropertyList.item(j);
					if (blockProperty.getNodeType() == Node.ELEMENT_NODE) {
						// A child is kept only if its name and its first child's text are both
						// non-empty. An empty element such as <label></label> is not stored, so it
						// counts as missing below.
						if ((blockProperty.getNodeName() != null) && (blockProperty.getNodeName().length() != 0) && (blockProperty.getFirstChild() != null) && (blockProperty.getFirstChild().getNodeValue() != null)
								&& (blockProperty.getFirstChild().getNodeValue().length() != 0))
							section.put(blockProperty.getNodeName(), blockProperty.getFirstChild().getNodeValue());
					}
				}

				try {
					// A missing or non-numeric fromPage or toPage makes Integer.valueOf throw
					// NumberFormatException. For example, with fromPage "12" and an empty toPage,
					// toPage was never stored and valueOf(null) throws. The block is then skipped
					// after its stack trace is printed, and the loop goes on with the next block.
					PageRange range = new PageRange(Integer.valueOf(section.get("fromPage")), Integer.valueOf(section.get("toPage")));
					Section newSection = new Section(section.get("label"), range);
					// The Section is created first, but it is added only when the block has a
					// non-empty label.
					if (section.get("label") != null && section.get("label").length() > 0) {
						sectionList.add(newSection);
					}
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		return sectionList;
	}
}
