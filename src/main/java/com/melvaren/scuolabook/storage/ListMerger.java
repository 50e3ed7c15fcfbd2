package com.melvaren.scuolabook.storage;

import com.melvaren.scuolabook.model.TaskList;
import com.melvaren.scuolabook.model.Volume;

/**
 * Merges an old and a new list: matching entries are taken from the new list and hidden when their
 * folder or year changed; the remaining new entries are appended.
 */

public class ListMerger {

    public TaskList mergeLists(TaskList oldList, TaskList newList) {
        TaskList mergedList = new TaskList(newList.size());
        // Matched entries keep the old list's order; old entries without a match are dropped.
        for (Volume oldVolume : oldList) {
            for (Volume newVolume : newList) {
                if (oldVolume.isSameAs(newVolume)) {
                    if (!oldVolume.getFolder().equalsIgnoreCase(newVolume.getFolder()) ||
                            oldVolume.getYear() != newVolume.getYear()) {
                        newVolume.setVisible(false);
                    }

                    mergedList.add(newVolume);
                    // newList is changed in place; the break right after removal ends its
                    // iteration before it continues.
                    newList.remove(newVolume);
                    break;
                }
            }
        }
        for (Volume newVolume : newList) {
            mergedList.add(newVolume);
        }
        return mergedList;
    }
}
