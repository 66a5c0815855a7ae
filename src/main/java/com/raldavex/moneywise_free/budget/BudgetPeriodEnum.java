package com.raldavex.moneywise_free.budget;

/**
 * The length of a budget period.
 */
public enum BudgetPeriodEnum {
    //each constant carries the key it is stored under in the database
    WEEKLY(4), BIWEEKLY(5), MONTHLY(1), YEARLY(2), NEVER_ENDING(3);

    /**
     * Stored in the database, so existing values must not change; declaration order has no bearing
     * on them.
     */
    private int dbKey;

    BudgetPeriodEnum(int dbKey) {
        this.dbKey = dbKey;
    }

    public int getDBKey() {
        return dbKey;
    }

    public static BudgetPeriodEnum getFromDatabaseKey(int dbKey) {
        switch(dbKey) {
            case 1: return MONTHLY;
            case 2: return YEARLY;
            case 3: return NEVER_ENDING;
            case 4: return WEEKLY;
            case 5: return BIWEEKLY;
        }

        // Any key without a case above, such as 0 or 6, ends here.
        throw new RuntimeException("Unknown budget period in database: " + dbKey);
    }
}
