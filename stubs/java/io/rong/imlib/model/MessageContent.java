/*
 * Stand-in for the RongCloud IM library's message content base: a Parcelable that encodes itself to
 * bytes (a subclass decodes them in its byte[] constructor) and may carry the sender's user info.
 */
package io.rong.imlib.model;

import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessageContent implements Parcelable
{
    private UserInfo userInfo;

    public MessageContent()
    {
    }

    public MessageContent(byte[] data)
    {
    }

    public abstract byte[] encode();

    public UserInfo getUserInfo()
    {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo)
    {
        this.userInfo = userInfo;
    }

    /**
     * The user info as {"id","name","portrait"}, or null when there is none.
     */
    public JSONObject getJSONUserInfo()
    {
        if (userInfo == null || userInfo.getUserId() == null)
        {
            return null;
        }
        try
        {
            JSONObject json = new JSONObject();
            json.put("id", userInfo.getUserId());
            json.putOpt("name", userInfo.getName());
            json.putOpt("portrait", userInfo.getPortraitUri() == null ? null : userInfo.getPortraitUri().toString());
            return json;
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    public UserInfo parseJsonToUserInfo(JSONObject json)
    {
        if (json == null)
        {
            return null;
        }
        String portrait = json.optString("portrait");
        return new UserInfo(json.optString("id"), json.optString("name"), TextUtils.isEmpty(portrait) ? null : Uri.parse(portrait));
    }
}
