/*
 * List of ScoreEntry items, plus the AgeBucket enum naming four age ranges.
 */
package com.melvaren.scuolabook.model;

import java.util.ArrayList;

public class EntryList
		extends ArrayList<ScoreEntry> {

    public enum AgeBucket {
        TODAY,
        THIS_WEEK,
        THIS_MONTH,
        OTHER,
    }

}
