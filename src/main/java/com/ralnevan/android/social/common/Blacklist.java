package com.ralnevan.android.social.common;

import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.social.util.PageOptionsEntry;
import com.ralnevan.global.android.social.util.PageOptionsResult;

import java.util.ArrayList;

/**
 * The Ralnevan Blacklist API is used to manage users that have been 
 * placed on the current user's blacklist.
 *
 */
@Deprecated
public final class Blacklist {

    /**
     * OnCheckBlacklistComplete interface for callback function on checkBlacklist.
     */
    @Deprecated
    public interface OnCheckBlacklistComplete {

        /**
         * Callback function on successful completion.
         */
        void onSuccess(ArrayList<String> ids, PagingResult paging);

        /**
         * Callback function on error.
         *
         * @param error the error that caused the failure
         */
        void onError(com.ralnevan.android.Error error);
    }

    /**
     * Test to see if the provided user Id is on user's blacklist
     *
     * @param targetUserId the user to be queried
     */
	public static void checkBlacklist(String userId,
									  String targetUserId,
									  PagingOption pagingOption,
									  final OnCheckBlacklistComplete onComplete) {
		// pagingOption is read before the request is made, so a null one throws
		// NullPointerException synchronously. Only start and count are passed on.
		com.ralnevan.global.android.social.util.PagingOption newPagingOption = new com.ralnevan.global.android.social.util.PagingOption(pagingOption.start, pagingOption.count);
		com.ralnevan.global.android.social.common.Blacklist.checkBlacklist(
				userId,
				targetUserId,
				newPagingOption,
				new IRalnevanHttpResponseHandler.OnCheckBlacklistResponseHandler() {
					@Override
					public void onComplete(PageOptionsResult pageResult) {
						ArrayList<String> listedUsers = new ArrayList<String>();
						for (PageOptionsEntry iter : pageResult.getEntries()) {
							// Every entry must carry a "targetId" value, because a missing one
							// makes toString throw inside the callback. Ids keep the order of the
							// result entries, and no entries give an empty list.
							listedUsers.add(iter.getValue().opt("targetId").toString());
						}
						onComplete.onSuccess(listedUsers,
								mapOptions(pageResult));
					}

					@Override
					public void onError(com.ralnevan.global.android.lang.Error error) {
						com.ralnevan.android.Error newError = new com.ralnevan.android.Error(error.getCode(), error.getDescription());
						onComplete.onError(newError);
					}
        }); 
	}

	/**
	 * mapOptions converts the paging data of a result into a PagingResult
	 */
	private static PagingResult mapOptions(
			PageOptionsResult options) {
		// Copies start, count and total from the result into a new PagingResult.
		PagingResult result = new PagingResult();
		result.PagingResultFromValues(options.getStart(), options.getCount(),
				options.getTotal());
		return result;
	}
   
}
