package com.melvaren.scuolabook.model;

import java.util.ArrayList;

/**
 * Typed list of ItemNode children; adds nothing beyond ArrayList.
 */
public class ItemNodeList extends ArrayList<ItemNode> {
}
