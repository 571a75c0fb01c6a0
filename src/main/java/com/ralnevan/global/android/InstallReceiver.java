package com.ralnevan.global.android;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ralnevan.global.android.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Broadcast receiver class which is notified when the app is first installed.
 */

public class InstallReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {

    // Any other action is only logged. The referrer is stored and forwarded for INSTALL_REFERRER
    // alone.
    if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {

      Logger.info("InstallReceiver", "Install intent was received.");

      // First copy: the raw, undecoded extra goes to a file named "referrer" and is overwritten on
      // every install broadcast. A null extra makes the write throw, and the catch only logs it.
      try {
        String installReferrer = intent.getStringExtra("referrer");
        File installReferrerFile = new File(context.getFilesDir().getAbsolutePath() + "/referrer");
        FileWriter fw = null;
        fw = new FileWriter(installReferrerFile);
        try {
          fw.write(installReferrer);
        } finally {
          fw.close();
        }
      } catch (Exception e) {
        Logger.error("InstallReceiver", "Couldn't write install referrer to file", e);
      }

      // Second copy: URL-decoded and written to "installreferrer" only if that file does not exist
      // yet, so the first referrer ever received is kept. Existence is tested by trying to open
      // the file, and any open failure counts as absent.
      String referrer = intent.getStringExtra("referrer");
      if (referrer != null) {
        // The one-argument decode uses the platform default charset. For example,
        // "utm_source%3Dads" becomes "utm_source=ads".
        String url;
        try {
          url = URLDecoder.decode(referrer);
        } catch (IllegalArgumentException e) {
          Logger.warn("InstallReceiver", "Referrer could not be decoded, keeping it as received");
          url = referrer;
        }

        FileOutputStream fos = null;
        try {
          FileInputStream istream = context.openFileInput("installreferrer");        
          Logger.info("InstallReceiver", "install referrer already set. Will not override");
          istream.close();
        } catch (Exception e){
          Logger.info("InstallReceiver", "Referrer file doesn't exist, writing new file");
          try {
            fos = context.openFileOutput("installreferrer", Context.MODE_PRIVATE);
            // getBytes() uses the platform default charset, and readInstallReferrer decodes with
            // the same default.
            fos.write(url.getBytes());
            Logger.info("InstallReceiver", "set " + url + " to " + context.getFilesDir().getPath());
            fos.close();      
          } catch (Exception e2) { //failed to write
            Logger.error("InstallReceiver", "Failed to write install referrer.", e2);
          }
        }
      } else {
        Logger.warn("InstallReceiver", "Referrer not found");
      }

      // Forward the intent to other receivers named in the manifest meta-data
      forwardIntent(context.getApplicationContext(), intent);
    } else {
      Logger.verbose("InstallReceiver", "Intent received but wasn't INSTALL_REFERRER. Ignoring.");
    }
  }

  /**
   * Forwards a received intent to additional receivers. The receivers are named by class in this
   * receiver's meta-data in the AndroidManifest, under keys starting with "forward.to.", and are
   * called in the sorted order of their keys.
   * @param context the current context
   * @param intent the intent to forward
   */
  private static void forwardIntent(final Context context, final Intent intent) {
    PackageManager pm = context.getPackageManager();

    if (pm != null) {
      // Check if any additional receivers have been specified as metadata
      try {
        // Reads this receiver's own manifest entry. Without GET_META_DATA, metaData would be null
        // and nothing would be forwarded.
        ActivityInfo receiverInfo = pm.getReceiverInfo(new ComponentName(context, InstallReceiver.class), PackageManager.GET_META_DATA);

        if (receiverInfo != null
          && receiverInfo.metaData != null
          && receiverInfo.metaData.keySet() != null) {

          Bundle metadata = receiverInfo.metaData;
          ArrayList<String> keyList = new ArrayList<String>(metadata.keySet());
          // Sorting fixes the call order, since Bundle key order is unspecified. The sort is by
          // string, so "forward.to.10" runs before "forward.to.2".
          Collections.sort(keyList);
          // Traverse the node
          for (String key : keyList) {

            // Broadcast intent to any other receivers
            if (key.startsWith("forward.to.")) {
              // getString gives null for a non-string meta-data value. Class.forName then throws,
              // and the generic catch below logs it.
              String forwardClassName = metadata.getString(key);

              // Each target is created through its public no-arg constructor and called directly
              // on this thread, not broadcast. A failure in one target is logged and the remaining
              // targets still run.
              try {
                Logger.info("InstallReceiver", String.format("Forwarding intent to %s", forwardClassName));
                // Create an instance of the class of the additional receiver
                BroadcastReceiver forwardReceiver = (BroadcastReceiver)Class.forName(forwardClassName).newInstance();
                // Broadcast the intent to other receiver
                forwardReceiver.onReceive(context, intent);
              } catch (ClassNotFoundException e) {
                Logger.warn("InstallReceiver", String.format("Class doesn't exist (ignoring): %s", forwardClassName));
              } catch (Exception e) {
                Logger.error("InstallReceiver", "Failed to forward intent", e);
              }
            }
          }
        }
      } catch (PackageManager.NameNotFoundException e) {
        Logger.error("InstallReceiver", "Failed to forward intent. Couldn't get meta data.");
      } 
    }
  }

  /**
   * Reads the install referrer from internal storage.
   * @param context The current context
   * @return The install referrer if one has been saved
   */
  public static String readInstallReferrer(Context context) {
    // Stays null if the file is missing or unreadable. An existing empty file gives "". The file
    // is read in 512-byte chunks until end of stream, so any length is kept.
    String returnval = null;
    byte[] buffer = null;
    FileInputStream fis = null;
    try {
      fis = context.openFileInput("installreferrer");
      ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

      int bytesRead;
      byte[] tempBuffer = new byte[512];
      while ((bytesRead = fis.read(tempBuffer)) != -1) {
        byteBuffer.write(tempBuffer, 0, bytesRead);
      }
      buffer = byteBuffer.toByteArray();
      fis.close();
      returnval = new String(buffer, 0, buffer.length);    
      Logger.info("InstallReceiver", "get " + returnval + " from " + context.getFilesDir().getPath());
    } catch (Exception e) {
      Logger.error("InstallReceiver", "Error reading install referrer", e);
    }
    return returnval;
  }
}
