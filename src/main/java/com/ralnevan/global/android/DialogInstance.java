/*
 * Holds one process-wide DialogFactory in a static field; setProvider replaces it and logs the new
 * value, and getProvider returns it, null until set.
 */
package com.ralnevan.global.android;

import com.ralnevan.global.android.util.Logger;
import com.ralnevan.global.android.ui.DialogFactory;

/**
 * @exclude
 */
public final class DialogInstance {
  
  private static DialogFactory provider;

  public static void setProvider(DialogFactory provider) {
    Logger.debug("DialogInstance", "setProvider: " + provider);
    DialogInstance.provider = provider;
  }
  
  /** 
   * @exclude
   */
  public static DialogFactory getProvider() { return provider; }
}
