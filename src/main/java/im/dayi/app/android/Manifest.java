/*
 * Holds one permission name: a fixed prefix followed by the application id.
 */
package im.dayi.app.android;

public final class Manifest {
    public static final class permission {
        public static final String android="getui.permission.GetuiService."+BuildConfig.APPLICATION_ID;
    }
}
