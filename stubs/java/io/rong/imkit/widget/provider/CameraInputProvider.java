/*
 * Stand-in for the RongCloud IM kit's camera plug-in: takes a picture, keeps it in the cache
 * directory and sends it as an image message to the current conversation.
 */
package io.rong.imkit.widget.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import io.rong.imkit.RongContext;
import io.rong.imlib.RongIMClient;
import io.rong.message.ImageMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraInputProvider extends InputProvider.ExtendProvider
{
    private static final int REQUEST_TAKE_PICTURE = 12;

    public CameraInputProvider(RongContext context)
    {
        super(context);
    }

    @Override
    public Drawable obtainPluginDrawable(Context context)
    {
        return context.getResources().getDrawable(android.R.drawable.ic_menu_camera);
    }

    @Override
    public CharSequence obtainPluginTitle(Context context)
    {
        return "拍照";
    }

    @Override
    public void onPluginClick(View view)
    {
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != REQUEST_TAKE_PICTURE || resultCode != Activity.RESULT_OK || data == null
                || !(data.getParcelableExtra("data") instanceof Bitmap))
        {
            return;
        }
        Bitmap picture = data.getParcelableExtra("data");
        File file = new File(getContext().getCacheDir(), "rc_camera_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        catch (IOException e)
        {
            Log.e("RongIM", "camera picture not saved", e);
            return;
        }
        RongIMClient.getInstance().sendMessage(getCurrentConversation().getConversationType(),
                getCurrentConversation().getTargetId(), ImageMessage.obtain(Uri.fromFile(file)), "[图片]", null, null);
    }
}
