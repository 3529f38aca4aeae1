/*
 * Maps an ordinal to its PurchaseState, falling back to CANCELED for any index outside the enum's
 * range.
 */
package com.belvemex.onthejob.schema;

public class PurchaseStates {

    public static enum PurchaseState
    { PURCHASED
    , CANCELED
    , REFUNDED
    , EXPIRED;

        public static PurchaseState fromIndex(int value) {
            PurchaseState[] values = PurchaseState.values();
            return (value >= 0 && value < values.length) ?
                    values[value] : CANCELED;
        }
    }
}
