/*
 * Stand-in for the RongCloud SDK's parcel helper (shipped under the obfuscated name
 * com.sea_monster.common.e): writes a String or Parcelable that may be null, and reads it back.
 */
package com.sea_monster.common;

import android.os.Parcel;
import android.os.Parcelable;

public class e
{
    public static void writeToParcel(Parcel out, String value)
    {
        out.writeInt(value == null ? 0 : 1);
        if (value != null)
        {
            out.writeString(value);
        }
    }

    public static void writeToParcel(Parcel out, Parcelable value)
    {
        out.writeInt(value == null ? 0 : 1);
        if (value != null)
        {
            out.writeParcelable(value, 0);
        }
    }

    public static String readFromParcel(Parcel in)
    {
        return in.readInt() == 1 ? in.readString() : null;
    }

    public static <T extends Parcelable> T readFromParcel(Parcel in, Class<T> type)
    {
        return in.readInt() == 1 ? in.<T>readParcelable(type.getClassLoader()) : null;
    }
}
