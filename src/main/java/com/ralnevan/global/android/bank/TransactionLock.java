package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.util.Logger;

/**
 * Lets one debit create or continue flow run at a time. tryLock takes the lock before the flow
 * starts, lock records the transaction id once it is known, and unlock frees the lock when the
 * flow ends.
 */
public final class TransactionLock {
    private static boolean locked = false;
    private static String lockHolder = null;

    public static synchronized boolean tryLock() {
        if (locked) {
            return false;
        }
        locked = true;
        lockHolder = null;
        return true;
    }

    public static synchronized void lock(String transactionId) {
        Logger.debug("TransactionLock", "lock - " + transactionId);
        locked = true;
        lockHolder = transactionId;
    }

    public static synchronized String getLockHolder() {
        return lockHolder;
    }

    public static synchronized void unlock() {
        Logger.debug("TransactionLock", "unlock - " + lockHolder);
        locked = false;
        lockHolder = null;
    }
}
