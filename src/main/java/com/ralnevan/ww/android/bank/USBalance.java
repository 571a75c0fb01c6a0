/*
 * Declares only a callback for reporting balance details, namely status, error, title, currency
 * name and icon URL, and a left, center or right text alignment enum.
 */
package com.ralnevan.ww.android.bank;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;

public final class USBalance {
    @PrivateAPI
    public interface IGetCurrentBalanceDetailsCallback
    {
        abstract public void onBalanceDetails(SimpleAPIStatus simpleAPIStatus, Error error,
                                              String strBalanceTitle, String strCurrencyName, String CurrencyIconUrl);
    }

    @PrivateAPI
    public enum TextAlign
    {
        left,
        center,
        right
    }
}
