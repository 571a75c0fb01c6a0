/*
 * Exposes device identity and language to the engine: init starts OpenUDID syncing with the Unity
 * activity, and getUDID spins until that sync reports initialized.
 */
package com.dradavel.wow;

import com.dradavel.OpenUDID.OpenUDID_manager;
import com.dradavel.unity.UnityPlayerActivity;

import java.util.Locale;

public class AndroidDevice {	
    public static void init() {
        OpenUDID_manager.sync(UnityPlayerActivity.getInstance());
    }

    public static String getUDID() {
        while (!OpenUDID_manager.isInitialized()) { ; }
        return OpenUDID_manager.getOpenUDID();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }	
}
