/*
 * Declares a public class with an empty body, inheriting everything from its superclass.
 */
package im.dayi.app.android.wxapi;

import com.umeng.socialize.b.d.a;

public class WXEntryActivity extends a
{
}
