/*
 * Holds a selected position and answers two text queries, one giving results grouped as a
 * DirectionMap and one as a SectionMap.
 */
package com.melvaren.scuolabook.auth;

import com.melvaren.scuolabook.model.DirectionMap;
import com.melvaren.scuolabook.model.SectionMap;

public interface BookLookup {
    int getSelectedIndex();

    void setSelectedIndex(int position);

    DirectionMap findMetadata(String query);

    SectionMap findEntry(String query);
}
