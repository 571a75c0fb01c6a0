/*
 * Lets an MBUUser travel in a Parcel by writing a fixed sequence of values and reading them back
 * in the same order. The sequence is seven strings, one fourteen-flag boolean array, nine profile
 * values and seven counters. CREATOR rebuilds an instance through the private Parcel constructor.
 * fromJson builds one through the no-arg constructor, then setFromJson and setJsonObject. Any
 * added field must be placed at the same position in both the constructor and writeToParcel.
 */
package com.ralnevan.us.android.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * <p/>
 * This class allows the {@link MBUUser} to be instantiated from and written to a
 * {@link android.os.Parcel}.
 *
 */
public class MBUParcelableUser extends MBUUser
{

    /**
     * Constructs Parcelable MBUUser from Parcel.
     *
     * @param in The Parcel holding MBUUser data
     */
    private MBUParcelableUser(final Parcel in)
    {
        setId(in.readString());
        setDisplayName(in.readString());
        setNickname(in.readString());
        setFirstName(in.readString());
        setLastName(in.readString());
        setThumbnailUrl(in.readString());
        setBadgeId(in.readString());

        // The length must equal the fourteen flags packed at writeToParcel; readBooleanArray fails
        // on a length mismatch.
        final boolean[] b = new boolean[14];
        in.readBooleanArray(b);
        // Indexes match the positions in writeToParcel's array, e.g. b[2] is the age-restricted
        // flag.
        setValidated(b[0]);
        setHasApp(b[1]);
        setAgeRestricted(b[2]);
        setOptIn(b[3]);
        setNuxComplete(b[4]);
        setRalnevanUser(b[5]);
        setGamehubUser(b[6]);
        setPrivacyFlag(b[7]);
        setHidePresence(b[8]);
        setIgnoreFriendRequests(b[9]);
        setOnlyShowFriendNotifications(b[10]);
        setFilterWallPostsToFriendsOnly(b[11]);
        setMutualFriends(b[12]);
        setNewBuddy(b[13]);

        setAddresses(in.readString());
        setAboutMe(in.readString());
        // Age is an int that sits between two strings, so its reader must stay in this exact slot.
        setAge(in.readInt());
        setGender(in.readString());
        setDescription(in.readString());
        setUuid(in.readString());
        setPhotoUrl(in.readString());
        setGamertag(in.readString());
        setEmail(in.readString());

        // These ints and one string mirror the final block written by writeToParcel.
        setUnreadWallPostCount(in.readInt());
        setGamerscore(in.readInt());
        setLevelNumber(in.readInt());
        setLevelName(in.readString());
        setLevelPoints(in.readInt());
        setNextLevelScore(in.readInt());
        setSessionCount(in.readInt());
    }

    private MBUParcelableUser() {

    }

    public static MBUParcelableUser fromJson(final JSONObject userJson) {
        final MBUParcelableUser parcelableUser = new MBUParcelableUser();
        // setFromJson fills the typed fields, and setJsonObject then keeps the source object as
        // well.
        parcelableUser.setFromJson(userJson);
        parcelableUser.setJsonObject(userJson);
        return parcelableUser;
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents()
    {
        // nothing more to describe
        return 0;
    }

    /**
     * Writes all the user data to the supplied {@link android.os.Parcel}.
     *
     * @param dest The Parcel to write User data to.
     * @param flags Additional flags about how the object should be written
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // writeToParcel does not write the object passed to setJsonObject, so a parceled copy
        // carries only the fields listed here.
        dest.writeString(getId());
        dest.writeString(getDisplayName());
        dest.writeString(getNickname());
        dest.writeString(getFirstName());
        dest.writeString(getLastName());
        dest.writeString(getThumbnailUrl());
        dest.writeString(getBadgeId());

        // Order defines the indexes read back in the Parcel constructor.
        final boolean[] b = new boolean[] {
            isValidated(),
            isHasApp(), 
            getIsAgeRestricted(),
            isOptIn(),
            isNuxComplete(),
            isRalnevanUser(),
            isGamehubUser(),
            isPrivacyFlag(),
            isHidePresence(),
            isIgnoreFriendRequests(),
            isOnlyShowFriendNotifications(),
            isFilterWallPostsToFriendsOnly(),
            isMutualFriends(),
            isNewBuddy(),
        };
        dest.writeBooleanArray(b);

        dest.writeString(getAddresses());
        dest.writeString(getAboutMe());
        dest.writeInt(getAge());
        dest.writeString(getGender());
        dest.writeString(getDescription());
        dest.writeString(getUuid());
        dest.writeString(getPhotoUrl());
        dest.writeString(getGamertag());
        dest.writeString(getEmail());

        dest.writeInt(getUnreadWallPostCount());
        dest.writeInt(getGamerscore());
        dest.writeInt(getLevelNumber());
        dest.writeString(getLevelName());
        dest.writeInt(getLevelPoints());
        dest.writeInt(getNextLevelScore());
        dest.writeInt(getSessionCount());
    }

    /**
     * Parcelable static CREATOR
     */
    public static final Parcelable.Creator<MBUUser> CREATOR = new Parcelable.Creator() {
          @Override
          public Object createFromParcel(final Parcel in) {
              // Delegates to the private constructor, which consumes the values in write order.
              return new MBUParcelableUser(in);
          }

          @Override
          public Object[] newArray(final int size) {
              // The array type is MBUUser, matching the CREATOR's declared type.
              return new MBUUser[size];
          }
      };
}
