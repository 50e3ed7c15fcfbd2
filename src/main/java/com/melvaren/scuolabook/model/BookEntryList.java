package com.melvaren.scuolabook.model;

import java.util.ArrayList;

/**
 * The Class BookEntryList.
 */
public class BookEntryList extends ArrayList<BookEntry>  { }
