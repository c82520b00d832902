/*
 * Stand-in for the RongCloud IM kit's client wrapper, through which the app sets the connection
 * status listener.
 */
package io.rong.imkit;

import io.rong.imlib.RongIMClient;

public class RongIMClientWrapper
{
    public static void setConnectionStatusListener(RongIMClient.ConnectionStatusListener listener)
    {
        RongIMClient.setConnectionStatusListener(listener);
    }
}
