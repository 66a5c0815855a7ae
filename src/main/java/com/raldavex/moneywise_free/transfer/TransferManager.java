/*
 * Stores a transfer as two transactions linked by one transfer id. The source side gets the
 * negated amount and the destination side gets it as given, and both share the date, category,
 * note, currency and tags. saveTransfer first obtains a fresh transfer id from TransferDB and then
 * saves both sides through TransactionManager. updateTransfer loads the two existing records,
 * rebuilds both sides from the edited TransferDO, and keeps the old record ids. It passes each
 * side together with its old record to TransactionManager.updateTransaction.
 */
package com.raldavex.moneywise_free.transfer;

import android.content.Context;

import com.raldavex.moneywise_free.db.DataBase;
import com.raldavex.moneywise_free.db.TransferDB;
import com.raldavex.moneywise_free.transaction.EntryTypeEnum;
import com.raldavex.moneywise_free.transaction.TransactionDO;
import com.raldavex.moneywise_free.transaction.TransactionManager;

import java.util.Set;

public class TransferManager {

	private Context ctx;
	
	public TransferManager(Context ctx) {
		this.ctx = ctx;
	}
	
	
	public void saveTransfer(TransferDO td) {
		TransferDB tdb = new TransferDB(ctx);
		// The id is generated and the TransferDB closed before either side is saved, so both sides
		// share this value.
		int transferId = tdb.generateTransferId();
		tdb.close();
		
		TransactionDO fromAccount = convertTransferDOToFromAccountTransactionDO(td, transferId);
		TransactionManager.saveTransaction(ctx, fromAccount, td.getTags());
		
		TransactionDO toAccount = convertTransferDOToToAccountTransactionDO(td, transferId);
		TransactionManager.saveTransaction(ctx, toAccount, td.getTags());
	}

	
	public void updateTransfer(int fromId, int toId, TransferDO td, int transferId, Set<Integer> tags) {
		DataBase tdb = new DataBase(ctx);
		// Fetches the current records of both sides. Their ids are copied onto the rebuilt objects
		// so the updates target the existing rows.
		TransactionDO oldFromAccount = tdb.getRecord(fromId);
		TransactionDO oldToAccount = tdb.getRecord(toId);
		tdb.close();
		
		TransactionDO fromAccount = convertTransferDOToFromAccountTransactionDO(td, transferId);
		fromAccount.setId(oldFromAccount.getId());
		TransactionDO toAccount = convertTransferDOToToAccountTransactionDO(td, transferId);
		toAccount.setId(oldToAccount.getId());

		
		TransactionManager.updateTransaction(ctx, fromAccount, tags, oldFromAccount);
		TransactionManager.updateTransaction(ctx, toAccount, tags, oldToAccount);
	}
	

	private TransactionDO convertTransferDOToFromAccountTransactionDO(TransferDO td, int transferId) {
		// The amount is negated for the source account, so a transfer of 50.00 is stored here as
		// -50.00.
		TransactionDO fromAccount = new TransactionDO(ctx, td.getDate(), td.getCategory(), td.getNote(), (-1)*td.getAmount(), td.getCurrencyCode(),
				true, td.getFromAccount(), true, EntryTypeEnum.TRANSACTION, null);
		fromAccount.setTransferId(transferId);
		return fromAccount;
	}
	
	
	private TransactionDO convertTransferDOToToAccountTransactionDO(TransferDO td, int transferId) {
		// The destination side keeps the positive amount and is tagged with the same transfer id
		// as the source side.
		TransactionDO toAccount = new TransactionDO(ctx, td.getDate(), td.getCategory(), td.getNote(), td.getAmount(), td.getCurrencyCode(), false,
				td.getToAccount(), true, EntryTypeEnum.TRANSACTION, null);
		toAccount.setTransferId(transferId);
		return toAccount;
	}
}
