package com.melvaren.scuolabook.model;

import java.util.ArrayList;

/**
 * The Class BookmarkList.
 */
public class BookmarkList extends ArrayList<Bookmark> { }
