/*
 * Declares an empty deprecated class with no fields or methods.
 */
package com.raldavex.moneywise_free.backup;

@Deprecated
public class OLDDropBoxBackupManager  {
}
