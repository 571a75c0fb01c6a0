/*
 * Hands out analytics managers through one shared factory object, created on the first getInstance
 * call; each getAnalytics call builds a new BankAnalyticsManager rather than reusing one.
 */
package com.ralnevan.global.android.bank;

/**
 * Lazily created singleton factory for {@link BankAnalyticsManager} instances.
 */
public final class BankAnalyticsManagerFactory implements BankAnalyticsFactory {
    private static BankAnalyticsFactory instance;

	@Override
	public final IBankAnalyticsManager getAnalytics(boolean shouldSend, boolean warning) {
	    return new BankAnalyticsManager(shouldSend, warning);
	}

    @Override
    public final IBankAnalyticsManager getAnalytics(String appIDWhitelist, boolean warning) {
        // The whitelist overload always passes true as the first constructor argument.
        return new BankAnalyticsManager(true, appIDWhitelist, warning);
    }
	
	public static BankAnalyticsFactory getInstance() {
		if (BankAnalyticsManagerFactory.instance == null) {
			BankAnalyticsManagerFactory.instance = new BankAnalyticsManagerFactory();
		}
		
		return BankAnalyticsManagerFactory.instance;
	}
}
