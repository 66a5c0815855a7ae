package com.raldavex.moneywise_free.backup;

import java.util.List;

/**
 * Listener notified of the backup file names to show.
 */
public interface OnReceivedFileNamesToShowListener {
    /**
     * LocalBackupManager passes names only, newest first, and an empty list when none are found.
     */
    void showFileNames(List<String> filenames);
}
