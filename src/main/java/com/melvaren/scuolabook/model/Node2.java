package com.melvaren.scuolabook.model;

import java.util.HashMap;

/**
 * HashMap entries hold attributes; child nodes are kept separately, in insertion order.
 */
public class Node2 extends HashMap<String, Object> {

    NodeList2 children = new NodeList2();

    public NodeList2 getChildren() {
        return children;
    }

    public void addChild(Node2 node) {
        children.add(node);
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }
}
