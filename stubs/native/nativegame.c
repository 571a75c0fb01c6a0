/* Stand-in for a game's native (C++) side of com.ralnevan.android.ndk.interop: implements every
 * static native callback of the interop proxies by handing its arguments to the Java method
 * stubs.nativegame.NativeGame.received("Class.method", {pCallback, pResult, args...}),
 * with the pointers as Long and other primitives boxed. */
#include <jni.h>
#include <stdarg.h>

static jobject box(JNIEnv *e, const char *cls, const char *sig, ...) {
	va_list v;
	va_start(v, sig);
	jclass c = (*e)->FindClass(e, cls);
	jobject o = (*e)->CallStaticObjectMethodV(e, c, (*e)->GetStaticMethodID(e, c, "valueOf", sig), v);
	va_end(v);
	return o;
}
#define L(x) box(e, "java/lang/Long", "(J)Ljava/lang/Long;", (jlong)(x))
#define I(x) box(e, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jint)(x))
#define Z(x) box(e, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", (jint)(x))

static void give(JNIEnv *e, const char *method, jlong p, jlong r, int n, ...) {
	jclass g = (*e)->FindClass(e, "stubs/nativegame/NativeGame");
	if (!g) return; /* NoClassDefFoundError stays pending */
	jobjectArray a = (*e)->NewObjectArray(e, n + 2, (*e)->FindClass(e, "java/lang/Object"), NULL);
	(*e)->SetObjectArrayElement(e, a, 0, L(p));
	(*e)->SetObjectArrayElement(e, a, 1, L(r));
	va_list v;
	va_start(v, n);
	for (int i = 0; i < n; i++) (*e)->SetObjectArrayElement(e, a, i + 2, va_arg(v, jobject));
	va_end(v);
	(*e)->CallStaticVoidMethod(e, g, (*e)->GetStaticMethodID(e, g, "received", "(Ljava/lang/String;[Ljava/lang/Object;)V"),
			(*e)->NewStringUTF(e, method), a);
}

#define J(c, m, ...) JNIEXPORT void JNICALL Java_com_ralnevan_android_ndk_interop_##c##_##m(JNIEnv *e, jclass k, jlong p, jlong r, __VA_ARGS__)
#define G(c, m, n, ...) give(e, #c "." #m, p, r, n, __VA_ARGS__)
/* status and error, then 0, 1 or 2 more objects */
#define O2(c, m) J(c, m, jobject s, jobject x) { G(c, m, 2, s, x); }
#define O3(c, m) J(c, m, jobject s, jobject x, jobject a) { G(c, m, 3, s, x, a); }
#define O4(c, m) J(c, m, jobject s, jobject x, jobject a, jobject b) { G(c, m, 4, s, x, a, b); }
/* (status, error, boolean) and (status, error, list, int, int) */
#define OZ(c, m) J(c, m, jobject s, jobject x, jboolean z) { G(c, m, 3, s, x, Z(z)); }
#define OII(c, m) J(c, m, jobject s, jobject x, jobject a, jint i, jint j) { G(c, m, 5, s, x, a, I(i), I(j)); }
/* a notification posted to an observer: (cbPtr, observerRef, notification) */
#define POST(c, m) J(c, m##_1Post, jobject o) { give(e, #c "." #m "_Post", p, r, 1, o); }

O3(AppdataProxies, updateEntriesCallback)
O4(AppdataProxies, getEntriesForKeysCallback)
O3(AppdataProxies, deleteEntriesForKeysCallback)
O3(AuthProxies, authorizeTokenCallback)
O2(AuthProxies, executeUserUpgradeCallback)
POST(AuthProxies, MBUserGradeUpgradeNotification)
POST(AuthProxies, MBUserLoginNotification)
POST(AuthProxies, MBUserLogoutNotification)
POST(AuthProxies, MBUserSessionReestablishedNotification)
O3(BankDebitProxies, continueTransactionCallback)
O3(BankDebitProxies, createTransactionForItemCallback)
O3(BankDebitProxies, getTransactionCallback)
O3(BankDebitProxies, cancelTransactionCallback)
O3(BankDebitProxies, closeTransactionCallback)
O3(BankDebitProxies, openTransactionCallback)
O3(BankInventoryProxies, getItemForIdCallback)
O3(BankPurchaseProxies, createTransactionCallback)
O3(BankPurchaseProxies, cancelTransactionCallback)
O3(BankPurchaseProxies, continueTransactionCallback)
O3(BankPurchaseProxies, closeTransactionCallback)
O3(BankPurchaseProxies, getTransactionCallback)
OZ(BlacklistProxies, checkBlacklistOfUserForUserCallback)
OII(BlacklistProxies, fetchBlacklistOfUserCallback)
O3(GameLeaderboardProxies, getLeaderboardForIdCallback)
O3(GameLeaderboardProxies, getLeaderboardsForIdsCallback)
O3(GameLeaderboardProxies, getAllLeaderboardsCallback)
O3(GameLeaderboardProxies, getScoresForLeaderboardCallback)
O3(GameLeaderboardProxies, getFriendsScoresForLeaderboardCallback)
O3(GameLeaderboardProxies, getScoreForLeaderboardCallback)
O3(GameLeaderboardProxies, updateCurrentUserScoreForLeaderboardCallback)
O2(GameLeaderboardProxies, deleteCurrentUserScoreForLeaderboardCallback)
O3(PeopleProxies, getCurrentUserCallback)
O3(PeopleProxies, getUserForIdCallback)
O3(PeopleProxies, getUsersForIdsCallback)
OII(PeopleProxies, getFriendsForUserCallback)
OII(PeopleProxies, getFriendsWithGameForUserCallback)
POST(RalnevanProxies, MBRalnevanUIVisibleNotification)
O2(RemoteNotificationProxies, setRemoteNotificationsEnabledCallback)
OZ(RemoteNotificationProxies, getRemoteNotificationsEnabledCallback)
O3(RemoteNotificationProxies, sendToUserCallback)
O3(RewardCampaignProxies, getActiveCampaignsCallback)
J(RewardProxies, redeemRewardCodeCallback, jobject s, jobject x, jobject u, jint id, jobject uri) { G(RewardProxies, redeemRewardCodeCallback, 5, s, x, u, I(id), uri); }
O2(SocialServiceProxies, showBalanceButtonCallback)
O2(SocialServiceProxies, openBankDialogCallback)
O2(SocialServiceProxies, executeLogoutCallback)
O2(SocialServiceProxies, executeLoginWithParamsCallback)
O2(SocialServiceProxies, executeLoginCallback)
O2(SocialServiceProxies, openPlayerInviterCallback)
O4(SocialServiceProxies, openFriendPickerCallback)
