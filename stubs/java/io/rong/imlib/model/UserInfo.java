/*
 * Stand-in for the RongCloud IM library's user info: id, display name and portrait.
 */
package io.rong.imlib.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds a user id, name and portrait uri, parcelled as three strings in that order; a null
 * portrait round-trips as null.
 */
public class UserInfo implements Parcelable
{
    public static final Creator<UserInfo> CREATOR = new Creator<UserInfo>()
    {
        @Override
        public UserInfo createFromParcel(Parcel source)
        {
            String userId = source.readString();
            String name = source.readString();
            String portrait = source.readString();
            return new UserInfo(userId, name, portrait == null ? null : Uri.parse(portrait));
        }

        @Override
        public UserInfo[] newArray(int size)
        {
            return new UserInfo[size];
        }
    };

    private final String userId;
    private final String name;
    private final Uri portraitUri;

    public UserInfo(String userId, String name, Uri portraitUri)
    {
        this.userId = userId;
        this.name = name;
        this.portraitUri = portraitUri;
    }

    public String getUserId()
    {
        return userId;
    }

    public String getName()
    {
        return name;
    }

    public Uri getPortraitUri()
    {
        return portraitUri;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(userId);
        dest.writeString(name);
        dest.writeString(portraitUri == null ? null : portraitUri.toString());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
