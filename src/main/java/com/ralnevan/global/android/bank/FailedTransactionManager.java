/*
 * Stores signed purchase data that was not yet handled in a private SharedPreferences file, using
 * the signed data string as the key and its signature as the value. storeFailedTransaction adds an
 * entry, loadFailedTransactionList reads every entry back as OrphanedData pairs, and
 * clearFailedTransaction removes one entry by its signed data. Each write uses commit, which
 * writes synchronously; a failed write is only logged.
 */
package com.ralnevan.global.android.bank;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnevan.global.android.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

/**
 * Internal class to store failed in-app billing transaction data in shared preferences
 */
public class FailedTransactionManager implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Entries already stored under another file name are not read.
	 */
	private static String prefsName = "RalnevanWWNativeSdkOrphanedData";
	private Context context;
	
	public FailedTransactionManager(Context context) {
		this.context = context;
	}
	
	public static final class OrphanedData {
		public OrphanedData() {
			signedData = null;
			signature = null;
		}
		
		public String signedData;
		public String signature;
	}
	
	void clearFailedTransaction(String signedData) {
		Logger.info("BankCreditItem", "clearing data = " + signedData);
		// Mode 0 is MODE_PRIVATE, so only this app can read the file.
		SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
		SharedPreferences.Editor editor = prefs.edit();
		
	    editor.remove(signedData);
	    if (!editor.commit()) {
	    	Logger.error("BankCreditItem", "Clearing orphanedData failed:" + signedData);
	    }
	}
	
	ArrayList<OrphanedData> loadFailedTransactionList() {
		Logger.info("BankCreditItem", "loadOrphanedDataList");
		SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
		
		ArrayList<OrphanedData> orphanedDataList = new ArrayList<OrphanedData>();
		Map<String, ?> data = prefs.getAll();
		for (String key : data.keySet()) {
			Logger.info("BankCreditItem", "loadOrphanedDataList - got one");
			boolean valid = true;
			
			OrphanedData od = new OrphanedData();
			od.signedData = key;
			valid = valid && (od.signedData != null);
			// An entry counts only when its value reads back as a non-null string.
			od.signature = prefs.getString(od.signedData, null);
			valid = valid && (od.signature != null);
			 
			if (valid) {
				Logger.info("BankCreditItem","loadOrphanedDataList - adding one");
				orphanedDataList.add(od);
			} else if (od.signedData == null && od.signature == null) {
				Logger.info("BankCreditItem", "Stored orphanedData is blank");
			} else {
				// Only one of signedData and signature is present
				Logger.error("BankCreditItem", "Stored orphanedData is broken:" + od);
			}
		}
		return orphanedDataList;
	}	
	
	public void storeFailedTransaction(String signedData, String signature, IBankAnalyticsManager analytics) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
		SharedPreferences.Editor editor = prefs.edit();
		// Reported before the write, so it is counted even if commit fails.
		analytics.reportMobaReceivedTxn();
		
		// Storing the same signed data again replaces its signature, so each signed data string is
		// kept once.
		editor.putString(signedData, signature);
		Logger.info("BankCreditItem", "Writing IAB signedData to device");
	    if (!editor.commit()) {
	    	Logger.error("BankCreditItem", "Writing orphanedData failed:" + signedData + ":" + signature);
	    }
	}
}
