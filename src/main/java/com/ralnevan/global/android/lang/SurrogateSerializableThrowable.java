package com.ralnevan.global.android.lang;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Stands in for a cause that can't be serialized: keeps its class name, message and stack trace.
 */
public class SurrogateSerializableThrowable extends Throwable {

  private static final long serialVersionUID = 1L;

  public SurrogateSerializableThrowable(Throwable original) {
    super(original.getClass().getName() + ": " + original.getMessage());
    setStackTrace(original.getStackTrace());
  }

  /**
   * True for null and for a throwable that writes out whole, cause chain included.
   */
  public static boolean isSerializable(Throwable throwable) {
    if (throwable == null) {
      return true;
    }
    try {
      new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(throwable);
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
