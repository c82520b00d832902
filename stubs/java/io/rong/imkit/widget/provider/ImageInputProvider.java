/*
 * Stand-in for the RongCloud IM kit's picture plug-in: picks an image and sends it as an image
 * message to the current conversation.
 */
package io.rong.imkit.widget.provider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

import io.rong.imkit.RongContext;
import io.rong.imlib.RongIMClient;
import io.rong.message.ImageMessage;

public class ImageInputProvider extends InputProvider.ExtendProvider
{
    private static final int REQUEST_PICK_IMAGE = 11;

    public ImageInputProvider(RongContext context)
    {
        super(context);
    }

    @Override
    public Drawable obtainPluginDrawable(Context context)
    {
        return context.getResources().getDrawable(android.R.drawable.ic_menu_gallery);
    }

    @Override
    public CharSequence obtainPluginTitle(Context context)
    {
        return "图片";
    }

    @Override
    public void onPluginClick(View view)
    {
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
        {
            RongIMClient.getInstance().sendMessage(getCurrentConversation().getConversationType(),
                    getCurrentConversation().getTargetId(), ImageMessage.obtain(data.getData()), "[图片]", null, null);
        }
    }
}
