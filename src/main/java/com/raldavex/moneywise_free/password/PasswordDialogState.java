/*
 * Modes that set PasswordDialog's title and whether it can be dismissed.
 */
package com.raldavex.moneywise_free.password;

public enum PasswordDialogState {
    VERIFY, VERIFY_RETRY, ENTER_NEW, CONFIRM_NEW
}
