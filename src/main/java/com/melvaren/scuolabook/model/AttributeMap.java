/*
 * Plain HashMap from String keys to untyped Object values.
 */
package com.melvaren.scuolabook.model;

import java.util.HashMap;

public class AttributeMap
		extends HashMap<String, Object> {

}
