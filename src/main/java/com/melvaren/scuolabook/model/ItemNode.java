/*
 * Tree node: its attributes are the map's own entries, and its children are kept in a separate
 * list created for each node.
 */
package com.melvaren.scuolabook.model;

import java.util.HashMap;

public class ItemNode extends HashMap<String, Object> {

    ItemNodeList children = new ItemNodeList();

    public ItemNodeList getChildren() {
        return children;
    }

    public void addChild(ItemNode node) {
        children.add(node);
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }
}
