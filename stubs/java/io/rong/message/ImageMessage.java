/*
 * Stand-in for the RongCloud IM library's image message ("RC:ImgMsg", counted as unread), encoded as
 * {"imageUri": uri}. The IM is in-process and uploads nothing, so the picked file's uri serves as the
 * remote uri.
 */
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(flag = 3, value = "RC:ImgMsg")
public class ImageMessage extends MessageContent
{
    private Uri remoteUri;

    private ImageMessage()
    {
    }

    public ImageMessage(byte[] data)
    {
        super(data);
        try
        {
            remoteUri = Uri.parse(new JSONObject(new String(data, StandardCharsets.UTF_8)).getString("imageUri"));
        }
        catch (JSONException e)
        {
            remoteUri = null;
        }
    }

    public static ImageMessage obtain(Uri localUri)
    {
        ImageMessage message = new ImageMessage();
        message.remoteUri = localUri;
        return message;
    }

    public Uri getRemoteUri()
    {
        return remoteUri;
    }

    @Override
    public byte[] encode()
    {
        try
        {
            return new JSONObject().put("imageUri", remoteUri.toString()).toString().getBytes(StandardCharsets.UTF_8);
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(remoteUri.toString());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
