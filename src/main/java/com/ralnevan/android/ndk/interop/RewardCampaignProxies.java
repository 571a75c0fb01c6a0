/*
 * Returns the list of active reward campaigns from the SDK to native code through one proxy. The
 * proxy stores two native handles and passes them, with the status, error and campaigns, to a
 * native method.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.us.android.data.RewardCampaign;
import com.ralnevan.ww.android.social.Reward;

import java.util.List;

public class RewardCampaignProxies {

    public static class getActiveCampaignsCallback_Proxy implements Reward.IGetActiveCampaignsCallback {

        private static final String TAG = "getActiveCampaignsCallback_Proxy";
        private long pCallback;
        private long pResult;

        public getActiveCampaignsCallback_Proxy(long cbPtr, long resPtr) {
            pCallback = cbPtr;
            pResult = resPtr;
        }

        @Override
        public void onComplete(SimpleAPIStatus status, Error error, List<RewardCampaign> campaigns) {
            getActiveCampaignsCallback(pCallback, pResult, status, error, campaigns);
        }
    }

    /**
     * Implemented natively; takes the handles first, then the campaigns List exactly as the SDK
     * supplied it.
     */
    public static native void getActiveCampaignsCallback(long pCallback, long pResult,
            SimpleAPIStatus status, Error error, List<RewardCampaign> campaigns);
}
