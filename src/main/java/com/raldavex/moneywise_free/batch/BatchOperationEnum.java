/*
 * Batch actions that BatchOperationExecutor applies to a set of transaction IDs.
 */
package com.raldavex.moneywise_free.batch;

public enum BatchOperationEnum {
    DELETE,
    MOVE_TO_ACCOUNT,
    SET_CURRENCY,
    SET_CLEARING_STATUS,
    SET_CATEGORY
}
