/*
 * Abstract class that declares no members or behavior.
 */
package com.ralnevan.ww.android.social;

public abstract class SocialBase {
}
