/*
 * Lets code that expects a Reward.IRedeemRewardCodeCallback deliver its result to native code. A
 * proxy stores two long values when it is built. When onComplete fires, it passes those values
 * back unchanged to the static native method redeemRewardCodeCallback, followed by the callback's
 * own arguments.
 */
package com.ralnevan.android.ndk.interop;

import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.ww.android.social.Reward;

public class RewardProxies {
	
	
	public static native void redeemRewardCodeCallback(long pCallback, long pResult, SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, User user, int id, String rewardUri);
	
	
	
	public static class redeemRewardCodeCallback_Proxy implements Reward.IRedeemRewardCodeCallback {
		private long pCallback;
		private long pResult;
		private static final String TAG = "redeemRewardCodeCallback_Proxy";
		
		public redeemRewardCodeCallback_Proxy(long pCallback, long pResult) {
			
			
			this.pCallback = pCallback;
			this.pResult = pResult;
		}
		
		
		@Override
		public void onComplete( SimpleAPIStatus arg_status,  com.ralnevan.global.android.lang.Error arg_error,  User arg_user,  int arg_id,  String arg_rewardUri) {
			// The order matches the native declaration above: the two stored longs come first,
			// then status, error, user, id and rewardUri.
			RewardProxies.redeemRewardCodeCallback(pCallback, pResult, arg_status, arg_error, arg_user, arg_id, arg_rewardUri);
		}
	}
	//---END redeemRewardCodeCallback_Proxy---
	

}
