package com.ralnevan.annotations.proguard;

/**
 * Marks a type or member that is internal to the SDK but must keep its name.
 */
public @interface PrivateAPI {
}
