package com.ralnevan.global.android.bank.iab;

/**
 * The billing requests whose answers come back later, through ResponseHandler, with the request
 * they answer.
 */
public final class BillingService {

    /**
     * A purchase. The market hands the developer payload back with the purchase.
     */
    public static final class RequestPurchase {
        public final String developerPayload;

        public RequestPurchase(String developerPayload) {
            this.developerPayload = developerPayload;
        }
    }

    /**
     * A request to send again the purchases of the account.
     */
    public static final class RestoreTransactions {
    }

    private BillingService() {
    }
}
