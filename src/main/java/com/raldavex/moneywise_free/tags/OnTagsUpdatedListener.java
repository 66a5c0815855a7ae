/*
 * Receives tag changes: null, or the set of selected tag ids.
 */
package com.raldavex.moneywise_free.tags;

import java.util.Set;

public interface OnTagsUpdatedListener {
    public void onUpdate(Set<Integer> selectedTags);
}
