package com.ralnevan.global.android.bank;

import android.app.Activity;
import android.content.DialogInterface;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.util.Logger;

/**
 * The debit create transaction flow has two stages and multiple substages
 * 1) The "create" stage is where we create a ItemData associated with the BillingItem, and compare the price of the item to MobaCoin balance.
 * If there is not enough MobaCoins, we will prompt the user if they wish to go to Bank and purchase some.
 * If they do, we send them to the Bank and start over once the Bank is dismissed.
 * If no, we notify the game the transaction was cancelled.
 * 2) The "confirm" stage will present the purchase confirm dialog, asking the user to confirm they wish to pay Mobacoins
 */
public final class DebitCreateTransactionShard extends DebitTransactionShard {

	/**
	 * Moves START → CREATING → CONFIRM → AUTHORIZING. CONFIRM turns into NO_MOBACOIN when the
	 * balance check cancels, and NO_MOBACOIN returns to START once the Bank dialog is dismissed.
	 */
	enum State {
		START, CREATING, CONFIRM, AUTHORIZING, NO_MOBACOIN
	}

	/**
	 * advance() can run many times, from login and from resume, so the current state decides what
	 * is redone instead of restarting the flow.
	 */
	private State state = State.START;
	private DebitCreateTransaction creator;
	private Activity activity;
	private CompleteCallback callback;
	private BillingItem billingItem;
	protected IBankAnalyticsManager analytics;
	ItemData itemData;
	int balance;

	public DebitCreateTransactionShard(Activity activity, BillingItem item, String comment, IBankAnalyticsManager analytics, CompleteCallback callback) {
		this.creator = new DebitCreateTransaction(activity, item, comment, analytics);
		this.activity = activity;
		this.callback = callback;
		this.billingItem = item;
		this.analytics = analytics;
		// A later login calls onRalnevanLogin, which resumes the flow through advance().
		Ralnevan.__private.addLoginListener(this);
	}

	/**
	 * Synchronized like advance(), so a state change from a callback cannot interleave with a
	 * running advance().
	 */
	private synchronized void setState(State state) {
		Logger.debug("DebitCreateTransactionShard", "CreateTransaction state set to: " + state);
		this.state = state;
	}

	// State implementation - called to progress through to next state
	public final synchronized void advance() {
		// CREATING and AUTHORIZING only reshow progress, because a request is already in flight
		// and starting it again would send a second one.
		switch (this.state) {
		case START:
			setState(State.CREATING);
			showProgress();
			creator.createItemAndBalance(new DebitCreateTransaction.ItemBalanceCallback() {
				public void onItemLoaded(ItemData itemData, int balance) {
					// The state is CONFIRM before the balance check decides, so an advance()
					// during the check shows the confirm dialog.
					setState(State.CONFIRM);
					DebitCreateTransactionShard.this.itemData = itemData;
					DebitCreateTransactionShard.this.balance = balance;
					checkMobaCoinBalance();
				}

				public void onError(Error error) {
					sendErrorToGame(error);
				}
			});
			break;
		case CREATING:
			// Still waiting, so only show progress
			showProgress();
			break;
		case CONFIRM:
			showConfirmDialog();
			break;
		case AUTHORIZING:
			// Still waiting, so only show progress
			showProgress();
			break;
		case NO_MOBACOIN:
			handleNoMobaCoin();
			break;
		}
	}

	@Override
	protected final void onFinish() {
		DebitDialog.dismissProgress(activity);
		DebitDialog.dismissConfirmDialog(activity);
		DebitDialog.dismissNoMobaCoinDialog(activity);
		TransactionLock.unlock();
		Ralnevan.__private.removeLoginListener(this);
		// Comes last, because the host activity finishes in response to it.
		callback.onComplete(this);
	}

	protected final void sendErrorToGame(Error e) {
		Logger.error("DebitCreateTransactionShard", "sendErroToGame called");
		sendErrorResult(activity, e);
		onFinish();
	}

	protected final void sendCancelToGame() {
		Logger.debug("DebitCreateTransactionShard", "sendCancelToGame called");
		sendCancelResult(activity);
		onFinish();
	}

	protected final void sendSuccessToGame(Transaction transaction) {
		Logger.debug("DebitCreateTransactionShard", "sendSuccessToGame called");
		sendSuccessResult(activity, transaction);
		onFinish();
	}

	private boolean showProgress() {
		DebitDialog.showProgress(activity);
		return true;
	}

	protected final void showConfirmDialog() {

		Logger.error("DebitCreateTransactionShard", "showConfirmDialog called");
		// Drops any earlier confirm dialog first, so repeated advance() calls in CONFIRM do not
		// stack dialogs.
		DebitDialog.dismissConfirmDialog(activity);

		// Total cost in Mobacoin. For example, price 50 × quantity 3 = 150, reported as "150".
		// This is int arithmetic, so the result wraps above Integer.MAX_VALUE.
		final int price = itemData.getPrice() * billingItem.getQuantity();

		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				analytics.reportMobaIapIntentOk("Ralnevan", billingItem.getItem().getId(), "Mobacoin", "" + price);
				Logger.debug("DebitCreateTransactionShard", "respondOk - auth");
				// In AUTHORIZING, further advance() calls only show progress until respondOk
				// answers.
				setState(State.AUTHORIZING);
				showProgress();
				creator.respondOk(new DebitCreateTransaction.AuthorizeStepCallback() {

					@Override
					public void onError(Error e) {
						sendErrorToGame(e);
					}

					@Override
					public void onLocked() {
						sendErrorToGame(new Error(ErrorMap.TRANSACTION_LOCKED, "Transaction locked."));
					}

					@Override
					public void onSuccess(Transaction transaction) {
						sendSuccessToGame(transaction);
					}

				});
			}
		};

		DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Logger.debug("DebitCreateTransactionShard", "confirmDialog - User selected cancel");
				analytics.reportMobaIapIntentCncl("Ralnevan", billingItem.getItem().getId(), "Mobacoin", "" + price);
				// Stops listening before cancelling, so a login during cancellation cannot call
				// advance() and reopen the confirm dialog.
				Ralnevan.__private.removeLoginListener(DebitCreateTransactionShard.this);
				creator.cancelTransaction(new DebitCreateTransaction.CancelStepCallback() {

					public void onSuccess() {
						sendCancelToGame();
					}

					public void onError(Error e) {
						sendErrorToGame(e);
					}
				});
			}
		};

		Logger.debug("DebitCreateTransactionShard", "createTransaction - show confirm");
		// A finishing activity cannot show the dialog. The state stays CONFIRM, so the next
		// advance() shows it.
		if (activity.isFinishing()) {
			Logger.error("DebitCreateTransactionShard", "Activity is finishing, so don't show the confirm dialog, we will re-show it once the user comes back");
		} else {
			DebitDialog.showConfirmDialog(activity, billingItem, itemData, balance, ok, cancel);
		}
	}

	protected final void checkMobaCoinBalance() {
		creator.createTransaction(new DebitCreateTransaction.CreateStepCallback() {
			public void onContinue() {
				showConfirmDialog();
			}

			public void onCancel() {
				// The state is stored first, so an advance() while the no-coin dialog is up shows
				// it again.
				setState(State.NO_MOBACOIN);
				handleNoMobaCoin();
			}

			public void onError(Error e) {
				sendErrorToGame(e);
			}

		});
	}

	protected final void handleNoMobaCoin() {
		// Replaces any earlier no-coin dialog instead of adding a second. Removing the login
		// listener keeps a login from restarting the flow while the user decides.
		DebitDialog.dismissNoMobaCoinDialog(activity);
		Ralnevan.__private.removeLoginListener(this);
		DismissCallback callback = new DismissCallback() {
			@Override
			public void onDismiss() {
				// After the Bank closes, the flow restarts from START and reloads the item and
				// balance.
				setState(State.START);
				advance();
			}
		};
		if (!showNoMobaCoinDialog(activity, balance, billingItem, analytics, callback)) {
			Logger.debug("DebitCreateTransactionShard", "createTransaction - shard finishing");
		}
	}

	@Override
	public final void onRalnevanLogin() {
		super.onRalnevanLogin();
		Logger.debug("DebitCreateTransactionShard", "onRalnevanLogin has been called");
		advance();
	}

	@Override
	public final void onNetworkUnavailable(Activity hostActivity) {
		super.onNetworkUnavailable(hostActivity);
		// Without a network, the transaction ends with NETWORK_UNAVAILABLE.
		sendErrorToGame(new Error(ErrorMap.NETWORK_UNAVAILABLE));
	}

	@Override
	public final void onResume() {
		super.onResume();
		// When not logged in, onRalnevanLogin calls advance() instead.
		if (Ralnevan.__private.isLoggedIn()) {
			advance();
		}
	}
	
	@Override
	public final void onStop() {
		// Dialogs are closed but the state is kept, so onResume's advance() can show the dialog
		// for the current state again.
		DebitTransactionShard.DebitDialog.dismissProgress(activity);
		DebitTransactionShard.DebitDialog.dismissConfirmDialog(activity);
		DebitTransactionShard.DebitDialog.dismissNoMobaCoinDialog(activity);
		super.onStop();
	}
}
