/*
 * Stand-in for the RongCloud IM library's text message ("RC:TxtMsg", counted as unread), encoded as
 * {"content": text}.
 */
package io.rong.message;

import android.os.Parcel;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries message text, encoded as UTF-8 JSON under "content" and parcelled as one string; bytes
 * that are not valid JSON give empty content.
 */
@MessageTag(flag = 3, value = "RC:TxtMsg")
public class TextMessage extends MessageContent
{
    private String content;

    private TextMessage()
    {
    }

    public TextMessage(byte[] data)
    {
        super(data);
        try
        {
            content = new JSONObject(new String(data, StandardCharsets.UTF_8)).optString("content");
        }
        catch (JSONException e)
        {
            content = "";
        }
    }

    public static TextMessage obtain(String text)
    {
        TextMessage message = new TextMessage();
        message.content = text;
        return message;
    }

    public String getContent()
    {
        return content;
    }

    @Override
    public byte[] encode()
    {
        try
        {
            return new JSONObject().put("content", content).toString().getBytes(StandardCharsets.UTF_8);
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(content);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
