/*
 * A mutable box whose equality and hash follow the wrapped value.
 */
package com.ralnevan.global.android.util;

/**
 * Simple POJO boxed object to wrap an object.
 */
public final class Ref<A> {
  /**
   * Starts null, and any caller may replace it.
   */
  public A value = null;
  
  @Override public final String toString() {
    return "Ref[" + value + "]";
  }
  
  @Override public final boolean equals(Object obj) {
    return obj instanceof Ref && 
      (value == null && ((Ref<?>) obj).value == null ||
      value != null && value.equals(((Ref<?>) obj).value));
  }

  @Override public final int hashCode() {
    return value == null ? 0 : value.hashCode();
  }
}
