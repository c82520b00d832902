/*
 * Stand-in for the Umeng share SDK's entity of a share service, handed to share listeners.
 */
package com.umeng.socialize.bean;

public class SocializeEntity
{
}
