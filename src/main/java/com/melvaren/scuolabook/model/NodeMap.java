package com.melvaren.scuolabook.model;

import java.util.HashMap;

/**
 * Typed map from string key to ItemNode; adds nothing beyond HashMap.
 */
public class NodeMap extends HashMap<String, ItemNode> {
}
