/*
 * Empty class in the interop package; declares no proxies or natives.
 */
package com.ralnevan.android.ndk.interop;

public class RewardCampaignCodeProxies {
}
