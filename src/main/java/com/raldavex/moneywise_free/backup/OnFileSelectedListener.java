/*
 * Callback that receives the name of a file the user selected.
 */
package com.raldavex.moneywise_free.backup;

public interface OnFileSelectedListener {
    void onFileSelected(String filename);
}
