/*
 * Names backup destinations: none, Dropbox or Google Drive.
 */
package com.raldavex.moneywise_free.backup;

public enum  ExternalStorageEnum {
    NONE,
    DROPBOX,
    GOOGLE_DRIVE }
