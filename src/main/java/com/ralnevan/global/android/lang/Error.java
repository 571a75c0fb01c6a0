package com.ralnevan.global.android.lang;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.tunnel.TunnelJson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains error information.
 */

@PublicAPI
public class Error extends Exception implements Parcelable, TunnelTransmittable {

  private static final long serialVersionUID = 8080274150881311178L;

  private int code;

  private String description;
  private String localizedDescription;

  /**
   * Kept apart from Throwable's own cause; getCause is overridden to return this field and
   * setCause writes it.
   */
  private Throwable cause;

  /**
   * Leaves code 0 and both descriptions null.
   */
  public Error() {
  }

  protected Error(int code, String description) {
    this.code = code;
    this.description = description;
    this.localizedDescription = description;
  }

  protected Error(int code, String description, Throwable cause) {
    this.code = code;
    this.description = description;
    this.localizedDescription = description;
    this.setCause(cause);
  }

  public Error(ErrorMap err) {
    this.code = err.getCode();
    this.description = err.getDescription();
    this.localizedDescription = err.getLocalizedDescription();
  }

  public Error(ErrorMap err, String description) {
    this(err.getCode(), description);
  }

  public Error(ErrorMap err, Throwable throwable) {
    this.code = err.getCode();
    this.description = err.getDescription();
    this.localizedDescription = err.getLocalizedDescription();
    setCause(throwable);
  }

  /**
   * Gets the numeric error code of this exception.
   */
  public int getCode()
  {
    return code;
  }

  /**
   * Returns the same text as {@link #getDescription()}.
   */
  @Override
  public String getMessage()
  {
    return getDescription();
  }

  /**
   * Get an expanded description of the error. Note, this may not be localized so we do not guarantee what language or implementation it may be in. If you would like a human readable string please use {@link
   * com.ralnevan.global.android.lang.Error#getLocalizedDescription()}.
   */
  public String getDescription() {
    return this.description;
  }

  /**
   * Get an expanded description of the error localized for the device locale. If it is not available then it will return the value from
   * {@link com.ralnevan.global.android.lang.Error#getDescription()} instead.
   */
  public String getLocalizedDescription() {
    // The fallback means a missing localized text, for example before ErrorMap.Init has run, still
    // yields the plain description.
    return this.localizedDescription != null ? this.localizedDescription : this.description;
  }

  /**
   * Get a string representing the domain of this error.
   */
  public String getDomain() {
    return "AndroidNDK";
  }

  @Override
  public Throwable getCause() {
    return this.cause;
  }

  /**
   * Sets the cause of the error, wrapping it if it is not serializable.
   */
  public void setCause(Throwable cause) {
    // Wrapping keeps the cause writable by writeSerializable in writeToParcel.
    if (SurrogateSerializableThrowable.isSerializable(cause)) {
      this.cause = cause;
    } else {
      this.cause = new SurrogateSerializableThrowable(cause);
    }
  }


  /**
   * Example: an error built from RECORD_NOT_FOUND gives "404:Record Not Found".
   */
  @Override
  public String toString() {
    return Integer.toString(getCode()) + ":" + getDescription();
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Field order here must match the Parcel constructor exactly.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.code);
    dest.writeString(this.description);
    dest.writeString(this.localizedDescription);
    dest.writeArray(this.getStackTrace());
    dest.writeSerializable(this.getCause());
  }

  public static final Parcelable.Creator<Error> CREATOR = new Parcelable.Creator() {
    public Error createFromParcel(Parcel in) {
      return new Error(in);
    }

    public Error[] newArray(int size) {
      return new Error[size];
    }
  };

  /**
   * Reads in the order writeToParcel writes; the cause goes back through setCause.
   */
  private Error(Parcel in) {
    this.code = in.readInt();
    this.description = in.readString();
    this.localizedDescription = in.readString();
    
    // readArray returns Object[], so copy the elements into a StackTraceElement[]
    Object[] tmp = in.readArray(ClassLoader.getSystemClassLoader());
    StackTraceElement[] traceTmp = new StackTraceElement[tmp.length];
    for (int i = 0; i < tmp.length; i++) {
      traceTmp[i] = (StackTraceElement)tmp[i];
    }
    this.setStackTrace(traceTmp);

    this.setCause((Throwable) in.readSerializable());
  }

  /**
   * Sends getLocalizedDescription, so the receiver gets the description when no localized text
   * exists. A JSONException is only printed and the partly filled object is still sent.
   */
  @Override
  public String toJsonStringForTunnel() {
    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("code", getCode());
      jsonObject.put("description", getDescription());
      jsonObject.put("localizedDescription", getLocalizedDescription());
    } catch (JSONException je) {
      je.printStackTrace();
    }
    return TunnelJson.toTunnelString("Error", jsonObject);
  }

  /**
   * A missing "code" becomes 0, and a missing "localizedDescription" falls back to the description
   * just read.
   */
  @Override
  public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
    this.code = jsonObject.optInt("code");
    this.description = jsonObject.optString("description");
    this.localizedDescription = jsonObject.optString("localizedDescription", this.description);
  }
}
