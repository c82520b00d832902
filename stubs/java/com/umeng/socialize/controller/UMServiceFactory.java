/*
 * Stand-in for the Umeng share SDK's factory of share services, one per descriptor.
 */
package com.umeng.socialize.controller;

import java.util.HashMap;
import java.util.Map;

public class UMServiceFactory
{
    private static final Map<String, UMSocialService> sServices = new HashMap<>();

    public static UMSocialService getUMSocialService(String descriptor)
    {
        UMSocialService service = sServices.get(descriptor);
        if (service == null)
        {
            service = new UMSocialService();
            sServices.put(descriptor, service);
        }
        return service;
    }
}
