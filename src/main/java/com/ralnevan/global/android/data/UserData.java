package com.ralnevan.global.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * Data type containing information about a user.
 */
@PublicAPI
public class UserData implements Parcelable {

  /**
   * Always builds a plain UserData, so a subclass written to a Parcel comes back as UserData.
   */
  public static final Parcelable.Creator<UserData> CREATOR = new Parcelable.Creator<UserData>() {
    public UserData createFromParcel(Parcel in) {
      return new UserData(in);
    }

    public UserData[] newArray(int size) {
      return new UserData[size];
    }
  };

  /**
   * Empty-string defaults let getDataStringArray call length() on a fresh object.
   */
  private String uid = "";
  private String username = "";
  private String name = "";
  private String email = "";
  private String picture = "";


  public UserData() {}

  /**
   * Reads fields in the same order writeToParcel writes them; the two must change together.
   */
  private UserData(Parcel in) {
    uid = in.readString();
    username = in.readString();
    name = in.readString();
    email = in.readString();
    picture = in.readString();
  }

  /**
   * Get the user id.
   *
   * @return the user id
   */
  public String getUid() {
    return uid;
  }

  /**
   * Set the user id.
   *
   * @param uid the user id
   */
  public void setUid(String uid) {
    this.uid = uid;
  }

  /**
   * Get the user name.
   *
   * @return the user name
   */
  public String getUsername() {
    return username;
  }

  /**
   * Set the user name.
   *
   * @param username the user name
   */
  public void setUsername(String username) {
    this.username = username;
  }

  /**
   * Get the user full name.
   *
   * @return the full name
   */
  public String getName() {
    return name;
  }

  /**
   * Set the user full name.
   *
   * @param name the user full name
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Get the email address.
   *
   * @return the email address
   */
  public String getEmail() {
    return email;
  }

  /**
   * Set the email address.
   *
   * @param email the email address
   */
  public void setEmail(String email) {
    this.email = email;
  }

  /**
   * Get the picture url.
   *
   * @return the picture url
   */
  public String getPicture() {
    return picture;
  }

  /**
   * Set the picture url.
   *
   * @param picture the picture url
   */
  public void setPicture(String picture) {
    this.picture = picture;
  }


  @Override
  public int describeContents() {
    return 0;
  }


  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(uid);
    dest.writeString(username);
    dest.writeString(name);
    dest.writeString(email);
    dest.writeString(picture);
  }

  @Override
  public String toString() {
    String str = "{uid:" + uid + ", username:" + username + ", name:" + name +
      ", email:" + email + ", picture:" + picture + "}";
    return str;
  }
  
  /**
   * Builds a flat key, value, key, value list and skips empty fields. Keys differ from field
   * names: name goes out as fullname, username as gamertag, picture as photo_url. Example: uid
   * "42", username "bob", the rest empty, gives ["id", "42", "gamertag", "bob"]. Every field must
   * be non-null here, or length() throws.
   */
  public List<String> getDataStringArray()
  {
    List<String> arrayOfData = new ArrayList<String>();
    if(uid.length() != 0)
    {
      arrayOfData.add("id");
      arrayOfData.add(uid);
    }
    if(name.length() != 0)
    {
      arrayOfData.add("fullname");
      arrayOfData.add(name);
    }
    if(username.length() != 0)
    {
      arrayOfData.add("gamertag");
      arrayOfData.add(username);
    }
    if(picture.length() != 0)
    {
      arrayOfData.add("photo_url");
      arrayOfData.add(picture);
    }
    if(email.length() != 0)
    {
      arrayOfData.add("email");
      arrayOfData.add(email);
    }
    return arrayOfData;
  }

}
