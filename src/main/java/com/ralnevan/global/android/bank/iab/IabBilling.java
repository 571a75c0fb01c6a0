package com.ralnevan.global.android.bank.iab;

/**
 * Hands out the nonces that a request for purchase information carries, and takes them back once
 * the signed data with the nonce has arrived.
 */
public interface IabBilling {
    long nextNonce();

    void removeNonce(long nonce);
}
