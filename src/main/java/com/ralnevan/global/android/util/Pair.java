/*
 * An immutable-looking but mutable two-value holder whose equality and hash treat null fields as
 * values.
 */
package com.ralnevan.global.android.util;

/* Basic class for a pair. */
public final class Pair<First, Second> {
  public First first;
  public Second second;
  
  public Pair(First f, Second s) {
    first = f;
    second = s;
  }

  @Override public final String toString() {
    return "Pair[" + first + "," + second + "]";
  }

  private static boolean equalsNullable(Object l, Object r) {
    // Two nulls are equal, and a null compared with a non-null is not equal.
    return l == null && r == null || l != null && l.equals(r) ;
  }
  
  
  @Override
  public final boolean equals(Object obj) {
    return obj instanceof Pair<?, ?> 
    && equalsNullable(this.first, ((Pair<?,?>) obj).first)
    && equalsNullable(this.second, ((Pair<?,?>) obj).second);
  }

  @Override public final int hashCode() {
    // Each null case gets its own offset, so with first null and second "a" the hash is
    // "a".hashCode() + 1.
    if (first == null) {
      if (second == null) return 0;
      else return second.hashCode() + 1;
    } else {
      if (second == null) return first.hashCode() + 2;
      else return first.hashCode() * 17 + second.hashCode();
    }
  }

  /**
   * Only the first value is set, and second stays null.
   */
  public static <First, Second> Pair<First, Second> of(First f) {
    return new Pair<First, Second>(f, null);
  }
}
