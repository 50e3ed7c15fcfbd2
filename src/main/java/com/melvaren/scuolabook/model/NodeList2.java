package com.melvaren.scuolabook.model;

import java.util.ArrayList;

/**
 * Typed list of Node2 children; adds nothing beyond ArrayList.
 */
public class NodeList2 extends ArrayList<Node2> {
}
