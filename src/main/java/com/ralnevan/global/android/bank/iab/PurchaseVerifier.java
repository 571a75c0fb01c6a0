/*
 * Turns signed purchase JSON into purchase objects and hands each one to a listener, and also
 * keeps a pool of nonces for billing requests. verifyAndDispatch builds a fresh verifier and calls
 * parsePurchases, which reads the top-level nonce and the orders array. Each purchase's developer
 * payload is then decoded by PayloadTranscoder into a user id and a credit item, and the listener
 * gets all three. verifyPurchases collects those callbacks into a list. nextNonce hands out nonces
 * from a stack and records them as issued, and a successful parse removes its own nonce from that
 * issued set.
 */
package com.ralnevan.global.android.bank.iab;

import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.util.Pair;
import com.ralnevan.global.android.bank.BankCreditItem;
import com.ralnevan.global.android.bank.PayloadTranscoder;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses signed purchase data and keeps the pool of nonces used for billing requests.
 */

public final class PurchaseVerifier implements IabBilling {

    /**
     * Called once per parsed purchase by verifyAndDispatch; userId and creditItem come from
     * decoding that purchase's developerPayload.
     */
    public interface PurchaseListener {
        public void onPurchaseVerified(VerifiedPurchase purchase, String userId, BankCreditItem creditItem);
    }

    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Pre-generated nonces waiting to be issued; nextNonce pops from it and refills it.
     */
    private Stack<Long> nonceStack = new Stack<Long>();
    private Random random = new Random(new Date().getTime());

    /**
     * Holds the fields read from one entry of the orders array; the fields are public and can be
     * changed after construction.
     */
    public static final class VerifiedPurchase {
        public VerifiedPurchase(Consts.PurchaseState state, String notificationId, String productId, String orderId, long purchaseTime, String developerPayload) {
            this.state = state;
            this.notificationId = notificationId;
            this.productId = productId;
            this.orderId = orderId;
            this.purchaseTime = purchaseTime;
            this.developerPayload = developerPayload;
        }

        public Consts.PurchaseState state;
        public String notificationId;
        public String productId;
        public long purchaseTime;
        public String orderId;
        public String developerPayload;
    }

    /**
     * The nonces that have been handed out and not yet removed.
     */
    protected HashSet<Long> issuedNonces = new HashSet<>();

    /**
     * Removes the specified nonce from the HashSet of pending nonces.
     *
     * @param nonce The nonce
     */
    @Override
    public void removeNonce(long nonce) {
        // Removing a nonce that was never issued, or was already removed, leaves the set
        // unchanged.
        issuedNonces.remove(nonce);
    }

    /**
     * Parses signed data into a list of purchases.
     * Returns null if the data is empty or parsing fails.
     *
     * @param signedData the signed JSON data
     * @return the parsed purchases, or null
     */
    public ArrayList<VerifiedPurchase> parsePurchases(String signedData) {
        // Null or zero-length input gives null rather than an empty list, so callers must check
        // for null.
        if (signedData == null || signedData == "" || signedData.length() == 0) {
            Logger.error("PurchaseVerifier", "data is null");
            return null;
        }
        Logger.info("PurchaseVerifier", "signedData: " + signedData);
        long nonce;
        JSONArray orders;
        int numTransactions;
        try {
            JSONObject jObject = new JSONObject(signedData);
            // optLong yields 0 when "nonce" is missing or not a number, and parsing still goes on
            // with that 0.
            nonce = jObject.optLong("nonce");
            Logger.debug("PurchaseVerifier", "nonce: " + nonce);
            orders = jObject.optJSONArray("orders");
            numTransactions = 0;
            // A missing or non-array "orders" means zero transactions, so the result is an empty
            // list, not null.
            if (orders != null) {
                numTransactions = orders.length();
            }
            Logger.debug("PurchaseVerifier", "numTransactions: " + numTransactions);
        } catch (JSONException e) {
            Logger.debug("PurchaseVerifier", "Signed data decode error", e);
            return null;
        }
        ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
        try {
            for (int i = 0; i < numTransactions; i++) {
                Logger.debug("PurchaseVerifier", "Transaction:# " + i);
                JSONObject jElement = orders.getJSONObject(i);
                // getInt, getString and getLong throw when purchaseState, productId, packageName
                // or purchaseTime is missing, and the catch below then discards every order parsed
                // so far.
                int response = jElement.getInt("purchaseState");
                Logger.debug("PurchaseVerifier", "  response: " + response);
                Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(response);
                String productId = jElement.getString("productId");
                // packageName is only logged and is not stored in the purchase.
                String packageName = jElement.getString("packageName");
                long purchaseTime = jElement.getLong("purchaseTime");
                // A missing orderId becomes an empty string, while a missing notificationId or
                // developerPayload stays null.
                String orderId = jElement.optString("orderId", "");
                String notifyId = null;
                if (jElement.has("notificationId")) {
                    notifyId = jElement.getString("notificationId");
                }
                String developerPayload = jElement.optString("developerPayload", null);

                Logger.debug("PurchaseVerifier", "  productId: " + productId);
                Logger.debug("PurchaseVerifier", "  packageName: " + packageName);
                Logger.debug("PurchaseVerifier", "  purchaseTime: " + purchaseTime);
                Logger.debug("PurchaseVerifier", "  orderId: " + orderId);
                Logger.debug("PurchaseVerifier", "  notifyId: " + notifyId);
                Logger.debug("PurchaseVerifier", "  developerPayload: " + developerPayload);
                purchases.add(new VerifiedPurchase(purchaseState, notifyId, productId, orderId, purchaseTime, developerPayload));
            }
        } catch (JSONException e) {
            Logger.debug("PurchaseVerifier", "JSON exception: ", e);
            return null;
        }
        // The nonce is removed only after every order has parsed; on any parse failure it stays in
        // issuedNonces.
        removeNonce(nonce);
        return purchases;
    }

    /**
     * Takes a nonce from the pool and records it as issued.
     *
     * @return a number that can be used once
     */
    @Override
    public long nextNonce() {
        // An empty pool is filled before popping, so pop never runs on an empty stack.
        if (nonceStack.size() <= 0) {
            Logger.error("PurchaseVerifier", "Nonce pool has no available nonces");
            generateNonces();
        }
        long nonce = nonceStack.pop();
        issuedNonces.add(nonce);
        Logger.debug("PurchaseVerifier", "Nonce pool has " + nonceStack.size() + " nonces");
        // Example: the first call fills the pool to 10 and pops, leaving 9. The sixth call leaves
        // 4, which is below 5, so ten more are pushed and the pool grows to 14.
        if (nonceStack.size() < 5) {
            // Refill the pool when it runs low
            generateNonces();
        }
        return nonce;
    }

    private void generateNonces() {
        for (int i = 0; i < 10; i++) {
            // The millisecond clock is scaled by 1000 and 0 to 999 is added, so a clock value of
            // 1,000 ms gives a nonce from 1,000,000 to 1,000,999.
            long nonce = new Date().getTime() * 1000 + random.nextInt(1000);
            Logger.debug("PurchaseVerifier", "Generated nonce: " + nonce);
            nonceStack.push(nonce);
        }
    }

    /**
     * Pairs a purchase with the user id decoded from its payload, which is kept as info, and with
     * its credit item.
     */
    public static final class VerifiedPurchaseInfo {
        private VerifiedPurchase purchase;
        private String info;
        private BankCreditItem creditItem;

        public VerifiedPurchaseInfo(VerifiedPurchase purchase, String info, BankCreditItem creditItem) {
            this.purchase = purchase;
            this.info = info;
            this.creditItem = creditItem;
        }

        public VerifiedPurchase getPurchase() {
            return purchase;
        }

        public String getInfo() {
            return info;
        }

        public BankCreditItem getCreditItem() {
            return creditItem;
        }
    }

    /**
     * Returns true only if at least one purchase reached the listener; a null parse result or an
     * empty orders array both give false.
     */
    public static boolean verifyAndDispatch(String signedData, PurchaseListener purchaseListener) {
        PurchaseVerifier purchaseVerifier = new PurchaseVerifier();
        ArrayList<VerifiedPurchase> purchases = purchaseVerifier.parsePurchases(signedData);
        boolean dispatched = false;

        if (purchases != null) {
            for (VerifiedPurchase p : purchases) {
                PayloadTranscoder transcoder = new PayloadTranscoder();
                // The decoded pair's first element is passed on as the user id and its second as
                // the credit item.
                Pair<String, BankCreditItem> credit = transcoder.decodePayload(p.developerPayload);
                purchaseListener.onPurchaseVerified(p, credit.first, credit.second);
                dispatched = true;
            }
        } else {
            Logger.info("PurchaseVerifier", "purchases is null");
        }

        return dispatched;
    }

    /**
     * The listener runs synchronously inside verifyAndDispatch, so the list is complete on return;
     * it is empty when parsing fails or there are no orders.
     */
    public static List<VerifiedPurchaseInfo> verifyPurchases(String signedData) {
        final ArrayList<VerifiedPurchaseInfo> purchaseInfoList = new ArrayList<>();
        verifyAndDispatch(signedData, new PurchaseListener() {
            @Override
            public void onPurchaseVerified(VerifiedPurchase purchase, String userId, BankCreditItem item) {
                purchaseInfoList.add(new VerifiedPurchaseInfo(purchase, userId, item));
            }
        });
        return purchaseInfoList;
    }
}
