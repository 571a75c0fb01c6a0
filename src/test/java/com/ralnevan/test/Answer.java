package com.ralnevan.test;

import java.lang.reflect.Proxy;

/**
 * A callback of any interface (the older API's callbacks have several methods) that records the
 * first call made on it; await runs the main looper until it came.
 */
public final class Answer<T> {

  public final T callback;
  private String method;
  private Object[] args;

  public Answer(Class<T> type) {
    callback = type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (proxy, m, a) -> {
          switch (m.getName()) {
            case "hashCode": return System.identityHashCode(proxy);
            case "equals": return proxy == a[0];
            case "toString": return type.getName();
            default:
              if (method == null) {
                method = m.getName();
                args = a == null ? new Object[0] : a;
              }
              return null;
          }
        }));
  }

  /** Waits for the call and returns the name of the method called. */
  public String await() {
    GameHost.await("a call on " + callback, () -> method != null);
    return method;
  }

  public String method() {
    return method;
  }

  @SuppressWarnings("unchecked")
  public <V> V arg(int i) {
    return (V) args[i];
  }
}
