/*
 * Stand-in for the Umeng share SDK's media object: what a share carries besides its text.
 */
package com.umeng.socialize.media;

public interface UMediaObject
{
}
