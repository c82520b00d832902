/*
 * Treats a key point as filled only when its id is positive and its name is non-empty.
 */
package im.dayi.app.android.model.keypoint;

import android.text.TextUtils;

import im.dayi.app.android.model.KeyValueModel;

public class KeyPoint extends KeyValueModel {

    public boolean hasContent(){
        return id > 0 && !TextUtils.isEmpty(name);
    }
}
