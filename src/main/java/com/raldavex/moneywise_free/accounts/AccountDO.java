/*
 * Mutable holder for one account: its opening balance and the date that balance applies from, the
 * current balance, the balance projected to month end, and two flags. The short constructor leaves
 * id, balance and pending balance at 0 until setId and the balance setters fill them.
 */
package com.raldavex.moneywise_free.accounts;

import java.util.Date;

public class AccountDO {

	private int id;
	private String name;
	private float ingoingBalance;
	private Date ingoingBalanceDate;
	private float balance;
	private String comment;
    private float pendingBalance; // at the end of month
    private boolean isDefaultCleared;
    private boolean includeInTotalBalance;

	public AccountDO(String name, float ingoingBalance, Date ingoingBalanceDate, String comment, boolean isDefaultCleared, boolean includeInTotalBalance) {
        this.name = name;
        this.ingoingBalance = ingoingBalance;
        this.ingoingBalanceDate = ingoingBalanceDate;
        this.comment = comment;
        this.isDefaultCleared = isDefaultCleared;
        this.includeInTotalBalance = includeInTotalBalance;
    }
	
	public AccountDO(int id, String name, float ingoingBalance, Date ingoingBalanceDate, float balance, String comment, float pendingBalance, boolean isDefaultCleared, boolean includeInTotalBalance) {
		this.id = id;
		this.name = name;
		this.ingoingBalance = ingoingBalance;
        this.ingoingBalanceDate = ingoingBalanceDate;
		this.balance = balance;
		this.comment = comment;
        this.pendingBalance = pendingBalance;
        this.isDefaultCleared = isDefaultCleared;
        this.includeInTotalBalance = includeInTotalBalance;
    }

    /**
     * Adds a signed delta, e.g. balance 100.0 plus -25.5 gives 74.5; float arithmetic, so sums of
     * cents can pick up rounding error.
     */
    public void addToBalance(float add) {
        balance += add;
    }

    public void setBalance(float balance) {
        this.balance = balance;
    }

    public void addToPendingBalance(float add) {
        pendingBalance += add;
    }

    public void setPendingBalance(float pendingBalance) {
        this.pendingBalance = pendingBalance;
    }

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

    public String getName() {
    	return name;
    }
    
    public float getIngoingBalance() {
    	return ingoingBalance;
    }

    public Date getIngoingBalanceDate() {
        return ingoingBalanceDate;
    }

    public float getBalance() {
    	return balance;
    }

	public String getComment() {
		return comment;
	}

	public float getPendingBalance() {
        return pendingBalance;
    }

    public boolean isDefaultCleared() {
        return isDefaultCleared;
    }

    /**
     * Read by AccountManager to decide whether the balance and pending balance count toward the
     * totals.
     */
    public boolean includeInTotalBalance() {
        return includeInTotalBalance;
    }
}
