/*
 * Maps each kind of ledger entry to a fixed int code and looks a code back up.
 */
package com.raldavex.moneywise_free.transaction;

public enum EntryTypeEnum {

  TRANSACTION(1),
  SPLIT_CATEGORY(2),
  SET_ACCOUNT_BALANCE(3);

  private int type;

  private EntryTypeEnum(int type) {
    this.type = type;
  }

  public int getInt() {
    return type;
  }

  public static EntryTypeEnum getEnumFromInt(int type) {
    for (EntryTypeEnum t : EntryTypeEnum.values()) {
      if (t.getInt() == type) {
        return t;
      }
    }
    // Codes with no match return null.
    return null;
  }

}
