/*
 * Holds the billing enums and a sentinel request id. Code maps raw service integers onto the enums
 * by ordinal, so the order of their constants carries meaning and must not change.
 */
package game.syronor.billing.gplay.inapp;

/**
 * Constants of the Market billing service. The ordinals of BillingResult are the response codes
 * the service returns, and those of PurchaseState are the states the order data numbers.
 */
public class BillingConstants {
    public enum BillingResult {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /** An unknown code reads as RESULT_ERROR. */
        public static BillingResult fromOrdinal(int ordinal) {
            BillingResult[] values = BillingResult.values();
            // For example, 2 gives RESULT_SERVICE_UNAVAILABLE, and 7 or -1 gives RESULT_ERROR.
            if (ordinal < 0 || ordinal >= values.length) {
                return RESULT_ERROR;
            }
            return values[ordinal];
        }
    }

    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED
    }

    public static final long INVALID_REQUEST_ID = -1;
}
