/*
 * Declares the two lookups for an IBankAnalyticsManager: by app id and submission flag, or by two
 * flags.
 */
package com.ralnevan.global.android.bank;

/**
 * Supplies bank analytics managers.
 */
public interface BankAnalyticsFactory {
    IBankAnalyticsManager getAnalytics(String appId, boolean isSubmissionActive);

    IBankAnalyticsManager getAnalytics(boolean initiated, boolean active);
}
