// Stand-in for the ActiveAndroid ORM library: the Application base that opens the store in onCreate.
package com.activeandroid.app;

import com.activeandroid.ActiveAndroid;

public class Application extends android.app.Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        ActiveAndroid.initialize(this);
    }
}
