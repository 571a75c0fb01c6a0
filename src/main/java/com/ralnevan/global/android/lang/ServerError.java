/*
 * Makes Error's protected code-and-description constructors public, so callers can report any
 * numeric code.
 */
package com.ralnevan.global.android.lang;

public class ServerError extends Error
{

  public ServerError(int code, String description)
  {
    super(code, description);
  }
  
  public ServerError(int code, String description, Throwable wrapped)
  {
    super(code, description, wrapped);
  }
}
