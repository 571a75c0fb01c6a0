/*
 * Stores one Java-serialized object per file in the app's private storage and reads it back. write
 * serializes the object to bytes before opening the file, and read loads the whole file and
 * deserializes it.
 */
package com.ralnevan.global.android.util;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class DiskCache {

  public static void write(Context ctx, String file, Object obj) throws IOException { 
    byte[] bytes = serialize(obj);
    Logger.debug("CacheDisk", "saved cache object: " + bytes.toString());
    // MODE_PRIVATE replaces any earlier contents of the file.
    FileOutputStream stream = ctx.openFileOutput(file, Context.MODE_PRIVATE);
    try {
      stream.write(bytes);
    } finally {
      stream.close();
    }
  }

  public static Object read(Context ctx, String file) throws IOException { 
    FileInputStream stream = ctx.openFileInput(file);
    byte[] bytes;
    try {
      // The buffer is sized from available(), and the loop stops once it is full or the stream
      // ends, because one read may return fewer bytes.
      bytes = new byte[stream.available()]; 
      int off = 0;
      int n;
      while(off < bytes.length && (n = stream.read(bytes, off, bytes.length - off)) != -1) {
        off += n;
      }
    } finally {
      stream.close();
    }
    return deserialize(bytes);
  }

  /**
   * Returns null when serialization throws an IOException, for example when the object is not
   * Serializable.
   */
  private static byte[] serialize(Object obj) {
    byte[] ret = null;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();    
    try {
      ObjectOutputStream oos = new ObjectOutputStream(bos);
      oos.writeObject(obj);
      oos.flush();
      oos.close();
      bos.close();
      ret = bos.toByteArray();
    } catch (IOException e) {
      e.printStackTrace();
    } 
    return ret;
  }
  
  /**
   * Returns null when the data can't be read back or names a class that isn't loaded.
   */
  private static Object deserialize(byte[] data) {
    Object ret = null;
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      ret = new ObjectInputStream(bais).readObject();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    return ret;
  }

}
