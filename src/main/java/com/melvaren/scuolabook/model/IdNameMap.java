/*
 * Two-way lookup over an id-to-name map, with 1 as the fallback in both directions.
 */
package com.melvaren.scuolabook.model;

import java.util.Map;

public class IdNameMap {

    private Map<Integer, String> entries;

    public IdNameMap(Map<Integer, String> entries) {
        this.entries = entries;
    }

    /**
     * Returns the first key whose name equals the argument; with duplicate names, the map's
     * iteration order decides which key wins.
     */
    public int findId(String name) {
        if (entries.containsValue(name))
            for (int key : entries.keySet()) {
                if (entries.get(key).equals(name))
                    return key;
            }
        return 1;
    }

    /**
     * Returns the string "1" when the id is absent.
     */
    public String findName(Integer id) {
        if (!entries.containsKey(id))
            return "1";
        return entries.get(id);
    }
}
