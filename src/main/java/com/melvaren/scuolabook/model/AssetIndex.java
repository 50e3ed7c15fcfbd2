/*
 * Map from String keys to AttributeMap values, adding nothing to HashMap.
 */
package com.melvaren.scuolabook.model;

import java.util.HashMap;

public class AssetIndex
	extends HashMap<String, AttributeMap> {

}
