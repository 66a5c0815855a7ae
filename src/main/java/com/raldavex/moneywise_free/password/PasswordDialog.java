/*
 * Shows a four-digit PIN keypad dialog and hands the finished PIN to an OnPINEnteredListener. Each
 * keypad tap adds a digit to the password field. When the field holds four digits, the listener is
 * called and the dialog cancels itself. The display shows one star per digit, and the newest digit
 * stays visible for one second through a Runnable posted on the handler. In the VERIFY and
 * VERIFY_RETRY states the dialog cannot be cancelled, and the back key is consumed; when the
 * context is the MoneyWise activity, it sends the task to the background.
 */
package com.raldavex.moneywise_free.password;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.R;

public class PasswordDialog extends AppCompatDialog implements View.OnClickListener, DialogInterface.OnKeyListener {
    private Context ctx;
    private TextView pin;
    private ImageView keypad1;
    private ImageView keypad2;
    private ImageView keypad3;
    private ImageView keypad4;
    private ImageView keypad5;
    private ImageView keypad6;
    private ImageView keypad7;
    private ImageView keypad8;
    private ImageView keypad9;
    private ImageView keypad0;
    private ImageView keypadC;
    private String password;
    /**
     * Created with the constructing thread's looper, so the delayed star hint runs on that thread.
     */
    private Handler handler = new Handler();
    private PasswordDialogState state;
    private OnPINEnteredListener pinEnteredListener;
	/**
	 * Holds the last posted hint, so a newer keypress or a clear can remove it before it
	 * overwrites fresher text.
	 */
	private Runnable hintLastDigit;

	public PasswordDialog(Context ctx, OnPINEnteredListener pinEnteredListener, PasswordDialogState state) {
		super(ctx);
		this.ctx = ctx;
		this.pinEnteredListener = pinEnteredListener;
		this.state = state;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_dialog);

        setTitle();
        // The cancelable and key-listener settings depend only on the state at creation; clearPin
        // later changes the title but not these settings.
        if (state == PasswordDialogState.VERIFY || state == PasswordDialogState.VERIFY_RETRY) {
	        setCancelable(false);
        }
        
        pin = (TextView) findViewById(R.id.pin);
        keypad1 = (ImageView) findViewById(R.id.keypad_1);
        keypad2 = (ImageView) findViewById(R.id.keypad_2);
        keypad3 = (ImageView) findViewById(R.id.keypad_3);
        keypad4 = (ImageView) findViewById(R.id.keypad_4);
        keypad5 = (ImageView) findViewById(R.id.keypad_5);
        keypad6 = (ImageView) findViewById(R.id.keypad_6);
        keypad7 = (ImageView) findViewById(R.id.keypad_7);
        keypad8 = (ImageView) findViewById(R.id.keypad_8);
        keypad9 = (ImageView) findViewById(R.id.keypad_9);
        keypad0 = (ImageView) findViewById(R.id.keypad_0);
        keypadC = (ImageView) findViewById(R.id.keypad_c);

        keypad1.setOnClickListener(this);
        keypad2.setOnClickListener(this);
        keypad3.setOnClickListener(this);
        keypad4.setOnClickListener(this);
        keypad5.setOnClickListener(this);
        keypad6.setOnClickListener(this);
        keypad7.setOnClickListener(this);
        keypad8.setOnClickListener(this);
        keypad9.setOnClickListener(this);
        keypad0.setOnClickListener(this);
        keypadC.setOnClickListener(this);

        if (state == PasswordDialogState.VERIFY || state == PasswordDialogState.VERIFY_RETRY) {
        	setOnKeyListener(this);
        }
        
        password = "";
    }

	private void setTitle() {
		switch (state) {
		case VERIFY:
			setTitle(R.string.enter_pin);
			break;
		case VERIFY_RETRY:
			setTitle(R.string.enter_pin_retry);
			break;
		case ENTER_NEW:
			setTitle(R.string.enter_new_pin);
			break;
		case CONFIRM_NEW:
			setTitle(R.string.confirm_new_pin);
			break;
		}
	}

    public void onClick(View v) {
		switch (v.getId()) {
			case R.id.keypad_1:
				enter(1);
				break;
			case R.id.keypad_2:
				enter(2);
				break;
			case R.id.keypad_3:
				enter(3);
				break;
			case R.id.keypad_4:
				enter(4);
				break;
			case R.id.keypad_5:
				enter(5);
				break;
			case R.id.keypad_6:
				enter(6);
				break;
			case R.id.keypad_7:
				enter(7);
				break;
			case R.id.keypad_8:
				enter(8);
				break;
			case R.id.keypad_9:
				enter(9);
				break;
			case R.id.keypad_0:
				enter(0);
				break;
			case R.id.keypad_c:
				password = "";
				refreshDisplay();
				break;
		}
	}

	/**
	 * Digits past the fourth are dropped. On the keypress that reaches four, for example 4 after
	 * "123", the display shows the digit, the listener gets "1234" and the dialog cancels.
	 */
	private void enter(int i) {
		// append and display
		if (password.length() < 4) {
			password += String.valueOf(i);
			refreshDisplay();
		}
		
		// done
		if (password.length() == 4) {
			// The listener runs before cancel(), so it may open another dialog while this one is
			// still showing.
			pinEnteredListener.onPinEntered(password);
			cancel();
		}
	}

	private void refreshDisplay() {
		// Drops any pending hint, so an earlier one-second timer cannot replace this newer
		// display.
		if (hintLastDigit != null) handler.removeCallbacks(hintLastDigit);
		if (password.length() == 0) {
			pin.setText(".  .  .  .");
			return;
		}

		// repeat "* *"
		String stars = "";
		for(int i=0; i<password.length(); ++i){
			stars += "* ";
		}
		// ...replace last star with a digit that was just pressed
		String digitShown = stars.replaceFirst("\\*\\s?$", password.substring(password.length()-1));

		pin.setText(digitShown);
		final String finalStars = stars;
		hintLastDigit = new Runnable() {
			@Override
			public void run() {
				pin.setText(finalStars);
			}
		};
		handler.postDelayed(hintLastDigit, 1000);
	}

	/**
	 * Registered only in the verify states. It returns true for every key, and the back key sends
	 * the task to the background when the context is the MoneyWise activity.
	 */
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if ((state == PasswordDialogState.VERIFY || state == PasswordDialogState.VERIFY_RETRY) && keyCode == KeyEvent.KEYCODE_BACK) {
			if (ctx instanceof MoneyWise) {
				((MoneyWise) ctx).moveTaskToBack(true);
			}
		}
		return true;
	}

	/**
	 * Clears the typed digits, cancels any pending hint through refreshDisplay, and switches the
	 * title to the VERIFY text.
	 */
	public void clearPin() {
	    password = "";
	    refreshDisplay();
	    state = PasswordDialogState.VERIFY;
	    setTitle();
	}
}
