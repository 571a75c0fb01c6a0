package com.ralnevan.ww.android.network;

import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;

/**
 * Hands out clients for the API versions: 1 is the social API, 2 the bank API.
 */
public interface NetworkRequest {
    ApiClient getApiClient(int version) throws InvalidCredentialsConfigurationException;
}
