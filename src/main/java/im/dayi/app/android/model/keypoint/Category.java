/*
 * Groups key points under one category in a list that starts empty and is recreated on add if a
 * caller has set it to null. The getter returns that same list object, and the setter stores the
 * caller's list without copying it.
 */
package im.dayi.app.android.model.keypoint;

import im.dayi.app.android.model.KeyValueModel;

import java.util.ArrayList;
import java.util.List;

public class Category extends KeyValueModel {

    /**
     * the key points of this category
     */
    private List<KeyPoint> mKeyPointList = new ArrayList<KeyPoint>();

    public void addKeyPoint(KeyPoint keyPoint) {
        if (mKeyPointList == null) {
            mKeyPointList = new ArrayList<KeyPoint>();
        }
        mKeyPointList.add(keyPoint);
    }

    public int getKeyPointCount() {
        return mKeyPointList == null ? 0 : mKeyPointList.size();
    }

    public List<KeyPoint> getKeyPointList() {
        return mKeyPointList;
    }

    public void setKeyPointList(List<KeyPoint> keyPointList) {
        mKeyPointList = keyPointList;
    }
}
