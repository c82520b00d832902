/*
 * Stand-in for the RongCloud IM library's message-type annotation: value names the type between
 * clients; flag bit 2 (as in 3) makes a received message count as unread.
 */
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag
{
    int flag();

    String value();
}
