/*
 * Lets a preference set a new PIN by chaining two PasswordDialogs. showDialog opens the entry
 * dialog; its listener stores the first PIN and opens the confirmation dialog, whose listener
 * compares the two PINs. Matching PINs lead to a prompt that persists the first PIN and shows a
 * notice. Differing PINs show an error, and nothing is saved.
 */
package com.raldavex.moneywise_free.password;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

import com.raldavex.moneywise_free.R;

public class PasswordDialogPreference extends DialogPreference {
	private Context ctx;
	private String pin1;
	private String pin2;

	public PasswordDialogPreference(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		this.ctx = ctx;
	}

	/**
	 * Does not call super, so the base class dialog is not built and the keypad dialog takes its
	 * place.
	 */
	@Override
	protected void showDialog(Bundle state) {
		OnPINEnteredListener pinEnteredListener = new OnPINEnteredListener() {
			public void onPinEntered(String pin) {
				pin1 = pin;
				confirmPassword();
			}
		};
		PasswordDialog p = new PasswordDialog(ctx, pinEnteredListener, PasswordDialogState.ENTER_NEW);
		p.show();
	}
	
	private void confirmPassword() {
		OnPINEnteredListener pinEnteredListener = new OnPINEnteredListener() {
			public void onPinEntered(String pin) {
				pin2 = pin;
				if(pin1.equals(pin2)){
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					builder.setMessage(R.string.confirm_set_new_PIN)
						   .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int id) {
								   // The value is saved only after both entries matched and the
								   // user chose this button.
								   persistString(pin1);
								   alertDialog(R.string.password_was_set);
							   }
						   })
						   .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int id) {
								   dialog.cancel();
							   }
						   });
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					alertDialog(R.string.error_different_pins);
				}
			}
		};
		PasswordDialog p = new PasswordDialog(ctx, pinEnteredListener, PasswordDialogState.CONFIRM_NEW);
		p.show();
	}
	
	/**
	 * Shows a message that can only be closed with its OK button, which does nothing beyond
	 * closing it.
	 */
	private void alertDialog(int msgId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(msgId)
			   .setCancelable(false)
			   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int id) { }
			   });
		AlertDialog alert = builder.create();
		alert.show();
	}
}
