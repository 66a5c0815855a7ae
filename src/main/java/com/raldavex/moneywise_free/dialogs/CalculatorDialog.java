package com.raldavex.moneywise_free.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import com.raldavex.moneywise_free.R;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A plain calculator: digits and the point build the current number, the operators
 * are applied from left to right, = shows the result and OK hands it to the listener.
 */
public class CalculatorDialog extends AppCompatDialog implements View.OnClickListener {

	private static final int[] DIGIT_IDS = { R.id.calc_0, R.id.calc_1, R.id.calc_2, R.id.calc_3, R.id.calc_4,
			R.id.calc_5, R.id.calc_6, R.id.calc_7, R.id.calc_8, R.id.calc_9 };

	private static final char NO_OPERATION = 0;

	private OnAmountSetListener listener;
	private TextView display;

	/** The number being typed, as text with '.' as decimal point. */
	private String current;
	/** The value to the left of the pending operation. */
	private double accumulator;
	private char pendingOperation = NO_OPERATION;
	/** True while the display shows a result that the next digit replaces. */
	private boolean resultShown;

	public CalculatorDialog(Context ctx, float initialValue, OnAmountSetListener listener) {
		super(ctx, R.style.DialogTheme);
		this.listener = listener;
		this.current = initialValue == 0 ? "" : format(new BigDecimal(Float.toString(initialValue)));
		this.resultShown = initialValue != 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.calculator_dialog);
		setCancelable(true);

		display = findViewById(R.id.calc_display);

		for (int id : DIGIT_IDS) {
			findViewById(id).setOnClickListener(this);
		}
		int[] otherIds = { R.id.calc_point, R.id.calc_plus, R.id.calc_minus, R.id.calc_times, R.id.calc_divide,
				R.id.calc_equals, R.id.calc_clear, R.id.calc_ok, R.id.calc_cancel };
		for (int id : otherIds) {
			findViewById(id).setOnClickListener(this);
		}

		updateDisplay();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		for (int digit = 0; digit < DIGIT_IDS.length; digit++) {
			if (id == DIGIT_IDS[digit]) {
				digitClicked(String.valueOf(digit));
				return;
			}
		}

		if (id == R.id.calc_point) {
			pointClicked();
		} else if (id == R.id.calc_plus) {
			operationClicked('+');
		} else if (id == R.id.calc_minus) {
			operationClicked('-');
		} else if (id == R.id.calc_times) {
			operationClicked('×');
		} else if (id == R.id.calc_divide) {
			operationClicked('÷');
		} else if (id == R.id.calc_equals) {
			equalsClicked();
		} else if (id == R.id.calc_clear) {
			clear();
		} else if (id == R.id.calc_ok) {
			listener.onAmountSet((float) evaluate());
			dismiss();
		} else if (id == R.id.calc_cancel) {
			cancel();
		}
		updateDisplay();
	}

	private void digitClicked(String digit) {
		if (resultShown) {
			current = "";
			resultShown = false;
		}
		current = current.equals("0") ? digit : current + digit;
		updateDisplay();
	}

	private void pointClicked() {
		if (resultShown) {
			current = "";
			resultShown = false;
		}
		if (current.indexOf('.') < 0) {
			current = current.length() == 0 ? "0." : current + ".";
		}
	}

	private void operationClicked(char operation) {
		if (current.length() > 0) {
			accumulator = evaluate();
			current = "";
		} else if (pendingOperation == NO_OPERATION) {
			accumulator = 0;
		}
		// with no number typed since the last operator, the new operator replaces it
		pendingOperation = operation;
		resultShown = false;
	}

	private void equalsClicked() {
		double result = evaluate();
		accumulator = 0;
		pendingOperation = NO_OPERATION;
		current = format(result);
		resultShown = true;
	}

	private void clear() {
		current = "";
		accumulator = 0;
		pendingOperation = NO_OPERATION;
		resultShown = false;
	}

	/**
	 * @return the value of what has been entered: the pending operation applied to the current number
	 */
	private double evaluate() {
		if (current.length() == 0) {
			return pendingOperation == NO_OPERATION ? 0 : accumulator;
		}
		double value = Double.parseDouble(current);
		if (pendingOperation == NO_OPERATION) {
			return value;
		}
		return apply(accumulator, pendingOperation, value);
	}

	private static double apply(double left, char operation, double right) {
		switch (operation) {
			case '+':
				return left + right;
			case '-':
				return left - right;
			case '×':
				return left * right;
			case '÷':
				// dividing by zero gives no usable amount
				return right == 0 ? 0 : left / right;
			default:
				return right;
		}
	}

	private void updateDisplay() {
		if (display == null) {
			return;
		}
		if (pendingOperation == NO_OPERATION) {
			display.setText(current);
		} else {
			display.setText(format(accumulator) + " " + pendingOperation + " " + current);
		}
	}

	private static String format(double value) {
		return format(BigDecimal.valueOf(value).setScale(8, RoundingMode.HALF_UP));
	}

	private static String format(BigDecimal value) {
		if (value.signum() == 0) {
			return "0";
		}
		return value.stripTrailingZeros().toPlainString();
	}
}
