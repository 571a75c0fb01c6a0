package com.ralnevan.annotations.proguard;

/**
 * Marks a type or member that belongs to the SDK's public surface and must keep its name.
 */
public @interface PublicAPI {
}
