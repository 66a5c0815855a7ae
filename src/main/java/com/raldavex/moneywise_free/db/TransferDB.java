/*
 * Handles transfers between accounts, each stored as two rows (legs) in the transactions table
 * that share one transfer_id. A new transfer id is the current maximum plus one.
 * getTransferDetails rebuilds a TransferDO by taking the amount, currency, date, category and note
 * from the first leg, deciding from that leg's sign whether it is the source or the destination,
 * and filling the other side from the second leg. Tags are read from the source leg through the
 * inherited getTags.
 */
package com.raldavex.moneywise_free.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.raldavex.moneywise_free.MoneyWise;
import com.raldavex.moneywise_free.tags.Tag;
import com.raldavex.moneywise_free.transfer.TransferDO;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TransferDB extends DataBase {

	public TransferDB(Context ctx) {
		super(ctx);
	}

	/**
	 * 
	 * @return the next max transfer id
	 */
	public int generateTransferId() {
		// The result is the highest stored transfer_id plus one; for example, existing ids 3 and 7
		// give 8.
		String sql = "SELECT max(transfer_id) FROM transactions WHERE transfer_id IS NOT NULL;";

		Cursor c = getReadableDatabase().rawQuery(sql, null);
		
		int maxId = 0;
		if (c.moveToFirst()) {
			maxId = c.getInt(0);
		}
		c.close();
		
		return ++maxId;
	}
	
	/**
	 * Fills out a transfer object from its two legs in the table.
	 * 
	 * @param id
	 * @return the transfer, or null if the second leg is missing
	 */
	public TransferDO getTransferDetails(int id) {
		SQLiteDatabase db = getReadableDatabase();
		
		String columns[] = { "_ID", "date", "amount", "currency", "category",
				"expense", "account_id", "recurring_id", "sub_category" };

		TransferDO transfer = new TransferDO();
        
		
		// First leg
		String selection = "transfer_id=" + id;
		// Rows come back in query order, not sorted by sign, so either leg may be read first.
		Cursor c = db.query("transactions", columns, selection, null, null, null, null);

		if (c.moveToFirst()) {
			float amount = c.getFloat(2);

			transfer.setAmount( Math.abs( amount) );
			transfer.setCurrencyCode( c.getString(3) );

			// The recurring id, date, category and note come from the first leg only.
			transfer.setRecurringId(c.getInt(7));

			// A negative amount marks the leg that debits the source account. For example, -50 on
			// account 2 makes account 2 the from side, and the transfer amount is stored as 50.
			if (amount < 0) {
				transfer.setFromId(c.getInt(0));
				transfer.setFromAccount(c.getInt(6));
			} else {
				transfer.setToId(c.getInt(0));
				transfer.setToAccount(c.getInt(6));
			}
			
			transfer.setDate( new Date(c.getLong(1)) );
			transfer.setCategory(c.getInt(4));
			transfer.setSubCategory(c.getInt(8));
			transfer.setNote(c.getString(5));
		}
		
		// Second leg
        if ( c.moveToNext() ) {
	    	// If the first leg already set the from side, its account is positive and the second
	    	// leg fills the to side; otherwise the second leg becomes the source. This relies on
	    	// account ids being positive and on an unset from account reading as zero or less.
	    	if ( transfer.getFromAccount() <= 0 ) {
	    	    transfer.setFromAccount(c.getInt(6));
	    	    transfer.setFromId(c.getInt(0));
	    	} else {
	    	    transfer.setToAccount(c.getInt(6));
	    	    transfer.setToId(c.getInt(0));
	    	}
        } else {
	    	// Fewer than two rows, including none, gives null; any row after the second is
	    	// ignored.
	    	c.close();
	    	Log.e(MoneyWise.TAG, "Couldn't find second leg of transfer " + id);
	    	return null;
        }
        c.close();
        
        // Tags are taken only from the source leg's transaction id.
        List<Tag> tags = getTags(transfer.getFromId());
        Set<Integer> tagSet = new HashSet<Integer>();
        for (Tag tag : tags) {
        	tagSet.add( tag.getId() );
        }
        transfer.setTags(tagSet);
        
        return transfer;
	}

	/**
	 * 
	 * @param transferId
	 * @return the ids of the transactions belonging to the transfer
	 */
	public List<Integer> getTheTwoLegsInvoldedInATransfer(int transferId) {
		// Returns each row id with this transfer_id, in query order. Normally there are two, but
		// no count is enforced, and an unknown id gives an empty list.
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("SELECT _ID FROM transactions WHERE transfer_id=" + transferId, null);
		List<Integer> transactionIds = new ArrayList<Integer>();
		while (c.moveToNext()) {
			transactionIds.add(c.getInt(0));
		}
		c.close();
		return transactionIds;
	}
}
