/*
 * Reads the children of the "assets" element in the given input and turns each "asset" element
 * into an AttributeMap of its child element names and text values. Each map is stored in an
 * AssetIndex under a key derived from its localPath. Children that are not "asset" elements are
 * skipped.
 */
package com.melvaren.scuolabook.parse;

import com.melvaren.scuolabook.model.AssetIndex;
import com.melvaren.scuolabook.model.AttributeMap;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class AssetsParser extends XmlReader {
	/**
	 * Returns an AssetIndex from the given XML, keyed by the path of each asset.
	 */
	public AssetIndex parseAssets(String fileName) throws SAXException {
		AssetIndex assets = new AssetIndex();

		NodeList assetList = parseChildElements(fileName, "assets");
		if (assetList == null) return assets; // No 'assets' element found.
		for (int i = 0; i < assetList.getLength(); ++i) {
			Node assetNode = assetList.item(i);
			if (assetNode.getNodeType() == Node.ELEMENT_NODE && assetNode.getNodeName().equals("asset")) {
				AttributeMap asset = new AttributeMap();
					
				// Get the attributes of each asset element.
				NodeList blockPropertyList = assetNode.getChildNodes();
				for (int j = 0; j < blockPropertyList.getLength(); ++j) {
					Node blockProperty = blockPropertyList.item(j);
					// Only elements that have a first child are read, so an empty element such as
					// <x/> is left out of the map.
					if (blockProperty.getNodeType() == Node.ELEMENT_NODE && blockProperty.getFirstChild() != null) {
						blockProperty = blockProperty.getFirstChild();
						asset.put(blockPropertyList.item(j).getNodeName(), blockProperty.getNodeValue());
					}
				}
								
				// String.valueOf turns a missing localPath into the text "null", so such an asset
				// is stored under the key "null" instead of failing.
				String key = String.valueOf(asset.get("localPath"));
				if (key.contains("html5_") == true) {					
					// For "a/html5_b/html5_c.png" the split gives ["a/", "b/", "c.png"]. The last
					// piece, "c.png", becomes the key, and localPath is rewritten to
					// "html5/c.png".
					String[] temp = key.split("html5_");
					key = temp[temp.length - 1];
					asset.put("localPath", "html5/" + key);
				}
				else {
					// Only the text up to and including the first slash is dropped, so
					// "books/img/p1.png" gives "img/p1.png". A path with no slash is kept whole.
					int startIndex = key.contains("/") ? key.indexOf("/") + 1 : 0;
					key = key.substring(startIndex, key.length());
				}
					
				assets.put(key, asset);
			}
		}
		return assets;
	}
}
