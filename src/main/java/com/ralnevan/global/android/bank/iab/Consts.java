package com.ralnevan.global.android.bank.iab;

/**
 * Codes, intent actions and extras of the market's in-app billing (version 2), and the keys of the
 * bundles that are sent to its billing service.
 */
public final class Consts {

    /**
     * The response codes of the billing service, in the order of their numbers.
     */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        public static ResponseCode valueOf(int index) {
            return values()[index];
        }
    }

    /**
     * The states of a purchase in the signed data, in the order of their numbers.
     */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        public static PurchaseState valueOf(int index) {
            return values()[index];
        }
    }

    // Binding to the market's billing service
    public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    public static final String MARKET_PACKAGE = "com.android.vending";

    // Actions of the intents that BillingReceiver starts RalnevanBillingService with
    public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
    public static final String ACTION_GET_PURCHASE_INFORMATION = "com.ralnevan.android.iab.GET_PURCHASE_INFORMATION";

    // Extras of those intents
    public static final String EXTRA_NOTIFICATION_ID = "notification_id";
    public static final String EXTRA_SIGNED_DATA = "inapp_signed_data";
    public static final String EXTRA_SIGNATURE = "inapp_signature";
    public static final String EXTRA_REQUEST_ID = "request_id";
    public static final String EXTRA_RESPONSE_CODE = "response_code";

    // The methods of a billing request
    public static final String METHOD_CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
    public static final String METHOD_REQUEST_PURCHASE = "REQUEST_PURCHASE";
    public static final String METHOD_GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
    public static final String METHOD_CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";

    // Keys of a billing request bundle
    public static final String KEY_METHOD = "BILLING_REQUEST";
    public static final String KEY_API_VERSION = "API_VERSION";
    public static final String KEY_PACKAGE_NAME = "PACKAGE_NAME";
    public static final String KEY_ITEM_ID = "ITEM_ID";
    public static final String KEY_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String KEY_NONCE = "NONCE";
    public static final String KEY_NOTIFY_IDS = "NOTIFY_IDS";

    // Keys of the bundle the billing service answers with
    public static final String KEY_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String KEY_REQUEST_ID = "REQUEST_ID";
    public static final String KEY_PURCHASE_INTENT = "PURCHASE_INTENT";

    private Consts() {
    }
}
