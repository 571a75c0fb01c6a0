package com.ralnevan.global.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.social.util.InvalidParameterException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * &lt;p&gt;
 * Base activity class for activities in Ralnevan.
 * 
 * @hidden
 */
public class RalnevanActivity extends FragmentActivity {
  
  
  /**
   * deriveKey builds the AES key for saved-state fields from this seed. Changing it makes data
   * saved earlier decrypt to empty strings.
   */
  private static String cipherSeed = "vZ7ZUDkSve7CZ2DVUj8nLYlQEheafj4CYArRP4xztFbSAiMznOPb7MCDhHlP";
  
  private ActivityNetworkChecker networkChecker;
  
  public RalnevanActivity () {
    networkChecker = new ActivityNetworkChecker();
  }
  
  protected ActivityNetworkChecker getNetworkChecker() {
    return networkChecker;
  }
  
  protected boolean isNetworkCheckRequired() {
    return true;
  }
  
  protected void onBeforeCreate() {
    
  }
  
  /**
   * onBeforeCreate runs before super.onCreate. onActivityReady runs only when the checker lets
   * creation continue, so subclass setup belongs there; this method is final.
   */
  protected final void onCreate(Bundle savedInstanceState) {
    this.onBeforeCreate();
    super.onCreate(savedInstanceState);
    this.getNetworkChecker().checkOnCreate(this, isNetworkCheckRequired(), savedInstanceState, new ActivityNetworkChecker.IOnCreateCallback() {
      @Override
      public void onCreate(Bundle savedInstanceState) {
        RalnevanActivity.this.onActivityReady(savedInstanceState);
      }
    });
  }
  
  protected void onActivityReady(Bundle savedInstanceState) {
    
  }
  
  /**
   * Every saved state carries the encrypted init data, so ensureInitialized can rebuild Ralnevan
   * after the process is killed.
   */
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    
    saveInitData(this, outState);
  }
 
@Override
protected void onPause() {
    super.onPause();
    Ralnevan.getInstance().onPause();
}

@Override
protected void onResume() {
    super.onResume();
    Ralnevan.getInstance().onResume();
}
  
  /**
   * If {@link Activity#isTaskRoot isTaskRoot} is false, this method calls {@link Activity#finish()}
   * on the given activity. Otherwise, this method does nothing.
   */
  static void finishIfNotRoot(Activity activity) {
      if (!activity.isTaskRoot())
      {
        //-- This Activity is NOT the root of its task, so it is finished instead of launched
        Logger.debug("RalnevanMainActivity", "Main Activity is not the root. Finishing Main Activity instead of launching.");
        activity.finish();
        return;
      }
  }
    
  /**
   * Saves essential data required to initialize Ralnevan
   * @param context
   * @param outState
   */
  public static void saveInitData(Context context, Bundle outState) {
    
    //Save data required to initialize Ralnevan in the case where the application gets killed
    outState.putString("serverMode", encrypt(Ralnevan.getInstance().getServerMode().toString()));
    outState.putString("appKey", encrypt(Ralnevan.getInstance().getAppKey()));
    outState.putString("appVersion", encrypt(Ralnevan.getInstance().getAppVersion()));
    outState.putString("socialConsumerKey",  encrypt(Ralnevan.__private.getAppConfig().getConsumerKey()));
    outState.putString("socialConsumerSecret", encrypt(Ralnevan.__private.getAppConfig().getConsumerSecret()));
    
    try {
      // Stored unencrypted. ensureInitialized compares it with the installed version code to
      // discard state saved by another build. If the lookup fails, the key is absent.
      int code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
      outState.putInt("appVersionCode", code);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Ensures that Ralnevan is initialized.  
   * @param activity
   * @param savedInstanceState
   * @return true if Ralnevan is initialized 
   */
  public static boolean ensureInitialized(Activity activity, Bundle savedInstanceState) {
      /**
       * If Ralnevan is not initialized but saved data is available, Ralnevan is re-initialized from
       * that data. If that fails, the application is restarted.
       */
  
      Bundle initData = savedInstanceState;
      
      // Without saved state nothing is restored, and true is returned even if Ralnevan is still
      // uninitialized.
      if (!Ralnevan.isInitialized() && initData != null) {        
        Logger.debug("RalnevanActivity", "Ralnevan not initialized, re-initializing");
        
        String serverMode = decrypt(initData.getString("serverMode"));
        String appKey = decrypt(initData.getString("appKey"));
        String appVersion = decrypt(initData.getString("appVersion"));
        String consumerKey = decrypt(initData.getString("socialConsumerKey"));
        String consumerSecret = decrypt(initData.getString("socialConsumerSecret"));
        // getInt gives 0 when the key is absent.
        int storedVersion = initData.getInt("appVersionCode");
        Logger.debug("RalnevanActivity", "Init data: server: "+ serverMode+", appkey: "+appKey+", appVersion: "+appVersion+", storedAppVersionCode: "+storedVersion);
        
        // -1 remains if the lookup fails. It cannot equal a stored code (absent gives 0), so a
        // restart follows.
        int actualVersion = -1;
        try {
          actualVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
        /**
         * Version code changed, so the stored data is stale: restart the application
         */
        if (actualVersion != storedVersion) {
          Logger.debug("RalnevanActivity", "Version code mismatch: "+actualVersion+" vs "+storedVersion);
          restartApp(activity);
          return false;
        }
        
        // Needs the exact constant name written by toString(), for example "SANDBOX". An empty
        // string from a failed decrypt makes valueOf throw IllegalArgumentException.
        ServerMode server = ServerMode.valueOf(serverMode);
        try {
          Ralnevan.getInstance().initialize(activity, server, appKey, appVersion, consumerKey, consumerSecret);
        } catch (IEventReporter.EventReportException e) {
          Logger.error("RalnevanActivity", e.getMessage(), e);
        } catch (InvalidParameterException e) {
          Logger.error("RalnevanActivity", e.getMessage(), e);
        }
              
        // Initialization failures above are only logged, so this check decides whether to restart.
        if (!Ralnevan.isInitialized()) {
          restartApp(activity);
          return false;
        }  
      }
      return true;
  }
  
  /**
   * Relaunches the launcher activity with CLEAR_TOP. A package with no launch intent gives null,
   * and the resulting NullPointerException is rethrown as a RuntimeException. The current activity
   * is not finished here.
   */
  private static void restartApp(Activity activity) {
    Logger.error("RalnevanActivity", "App is being restarted");
    try {
        Intent startupIntent = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(activity.getBaseContext().getPackageName());
        startupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(startupIntent);
    } catch (NullPointerException e) {
      throw new RuntimeException("No main activity found");
    }    
  }
  
  /**
   * Encrypts a string with AES and returns it hex-encoded; null gives an empty string.
   * @param toEncrypt
   * @return
   */
  public static String encrypt(String toEncrypt) {
    
    // null becomes "", and decrypt turns that back into "", not null.
    if(toEncrypt == null) {
      return "";
    }
        
    byte[] encrypted;
    try {
      // The key is re-derived on every call. Plain "AES" uses the provider's default mode and
      // padding, and decrypt must use exactly the same.
      byte[] enc_key = deriveKey(cipherSeed.getBytes());
      // getBytes here and new String in decrypt both use the platform default charset.
      byte[] clear = toEncrypt.getBytes();
      SecretKeySpec skeySpec = new SecretKeySpec(enc_key, "AES");
      Cipher cipher = Cipher.getInstance("AES");
      cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
      encrypted = cipher.doFinal(clear);
    } catch (Exception e) {
      // Any cipher failure is thrown unchecked, unlike decrypt, which returns "".
      throw new RuntimeException(e);
    }
    return toHex(encrypted);
  }

  /**
   * Decrypts a hex-encoded string which has been encrypted using the same algorithm.
   * Returns an empty string if decryption fails.
   * @param textToDecrypt
   * @return
   */
  public static String decrypt(String textToDecrypt) {
    
    byte[] encrypted = new byte[0];
    byte[] clear = new byte[0];  
    try {
      byte[] enc_key = deriveKey(cipherSeed.getBytes());
      if(textToDecrypt == null) {
        encrypted = new byte[0];
      }
      else {
        // Two hex digits per byte: "0AFF" gives {0x0A, (byte) 0xFF}. An odd trailing digit is
        // dropped. A non-hex digit throws, and the result is then "".
        encrypted = new byte[textToDecrypt.length()/2];
        for (int i=0; i<encrypted.length; i++) {
          encrypted[i] = Integer.valueOf(textToDecrypt.substring(2*i, 2*i+2), 16).byteValue();
        }
      }
      
      // Null or empty input skips the cipher and yields "".
      if(encrypted.length != 0) {
        SecretKeySpec skeySpec = new SecretKeySpec(enc_key, "AES");
        Cipher cipher = Cipher.getInstance("AES");

        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        clear = cipher.doFinal(encrypted);
      }
      
    } catch (Exception e) {
      // Any failure, such as bad hex, a different key or bad padding, leaves clear empty, so "" is
      // returned.
      e.printStackTrace();
    }
       
    return new String(clear);
  }
  
  /**
   * encrypt and decrypt must both get the same key from the same seed: the first 128 bits of the
   * seed's SHA-256 digest.
   */
  private static byte[] deriveKey(byte[] seed) throws NoSuchAlgorithmException {
    return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16);
  }
  
  private static String toHex(byte[] data) {
    if(data == null) {
      return "";
    }

    final String digitsStr = "0123456789ABCDEF";

    StringBuffer sb = new StringBuffer(data.length * 2);
    for (int i = 0; i < data.length; i++) {
      final int b = data[i];
      // The mask undoes sign extension. For (byte) 0xAB, which is -85, b >> 4 is -6, and masking
      // gives hi = 10 and lo = 11, so the output is "AB".
      final int hi = (b >> 4) & 15;
      final int lo = b & 15;

      sb.append(digitsStr.charAt(hi));
      sb.append(digitsStr.charAt(lo));
    }
    return sb.toString();
  }
}
