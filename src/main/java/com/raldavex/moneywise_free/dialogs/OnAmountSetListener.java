package com.raldavex.moneywise_free.dialogs;

public interface OnAmountSetListener {

	public void onAmountSet(float amount);

}
