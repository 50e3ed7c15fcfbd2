/*
 * Ordered map from string keys to stack views, iterating in insertion order.
 */
package com.melvaren.scuolabook.stackview;

import java.util.LinkedHashMap;

public class BaseStackViewMap extends LinkedHashMap<String, BaseStackView> {

}
