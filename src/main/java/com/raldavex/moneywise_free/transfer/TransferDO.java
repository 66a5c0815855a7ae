/*
 * Holds one transfer between two accounts: the source and destination account ids, amount,
 * currency code, date, category pair, note and tag ids. It also holds the ids of the two stored
 * records that make up the transfer, and a recurring id. The full constructor fills only the
 * editable values. The no-argument constructor and the setters let a loader fill everything,
 * including fromId, toId and recurringId. The category is stored as two ints and rebuilt into a
 * CategoryKey on each read.
 */
package com.raldavex.moneywise_free.transfer;

import com.raldavex.moneywise_free.categories.CategoryKey;

import java.util.Date;
import java.util.Set;

public class TransferDO {
	
	/**
	 * Ids of the stored records for the two sides of the transfer. TransferManager.updateTransfer
	 * looks them up with getRecord, so they are record ids, not account ids.
	 */
	private int fromId;
	private int recurringId;
	private int toId;
	private int fromAccount;
	private int toAccount;
	private float amount;
	private String currencyCode;
	private Date date;
	private int category;
	private int subCategory;
	private String note;
	private Set<Integer> tags;
	
	public TransferDO() {
		
	}
	
	/**
	 * categoryKey must be non-null because it is dereferenced here. The tags set is kept by
	 * reference, so later changes to the caller's set show up here.
	 */
	public TransferDO(int fromAccount, int toAccount, float amount, String currency, Date date, CategoryKey categoryKey, String note, Set<Integer> tags) {
		this.fromAccount = fromAccount;
		this.toAccount = toAccount;
		this.amount = amount;
		this.currencyCode = currency;
		this.date = date;
		this.category = categoryKey.getCategoryId();
		this.subCategory = categoryKey.getSubcategoryId();
		this.note = note;
		this.tags = tags;
	}
	

	public int getFromId() {
		return fromId;
	}
	
	public int getFromAccount() {
		return fromAccount;
	}
	
	public int getToId() {
		return toId;
	}
	
	public int getToAccount() {
		return toAccount;
	}
	
	public Date getDate() {
		return date;
	}

	public float getAmount() {
		return amount;
	}
	
	public String getCurrencyCode() { 
		return currencyCode;
	}
	
	/**
	 * Builds a new CategoryKey from the two stored ints on each call, so changing the returned key
	 * does not change this object.
	 */
	public CategoryKey getCategory() {
		return new CategoryKey(category, subCategory);
	}
	
	public String getNote() {
		return note;
	}

	public Set<Integer> getTags() {
		return tags;
	}
	
	public int getRecurringId() {
		return recurringId;
	}

	
	public void setFromId(int fromId) {
		this.fromId = fromId;
	}
	
	public void setFromAccount(int fromAccount) {
		this.fromAccount = fromAccount;
	}

	public void setToId(int toId) {
		this.toId = toId;
	}
	
	public void setToAccount(int toAccount) {
		this.toAccount = toAccount;
	}
	
	public void setDate(Date date) {
		this.date = date;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}
	
	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}
	
	public void setCategory(int category) {
		this.category = category;
	}
	
	public void setSubCategory(int subCategory) {
		this.subCategory = subCategory;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setTags(Set<Integer> tags) {
		this.tags = tags;
	}
	
	public void setRecurringId(int recurringId) {
		this.recurringId = recurringId;
	}
}
