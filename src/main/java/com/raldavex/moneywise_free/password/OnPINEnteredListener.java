/*
 * Callback that receives the PIN string once a PasswordDialog has collected it.
 */
package com.raldavex.moneywise_free.password;

public interface OnPINEnteredListener {
    void onPinEntered(String pin);
}
