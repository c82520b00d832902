/*
 * Holds a subject's categories in a list, forming the top of a subject, category and key point
 * tree with Category. The list starts empty, addCategory recreates it if it was set to null, and
 * getCategoryCount reports 0 in that case.
 */
package im.dayi.app.android.model.keypoint;

import im.dayi.app.android.model.KeyValueModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a subject
 */
public class Subject extends KeyValueModel {

    /**
     * the categories of this subject
     */
    private List<Category> mCategoryList = new ArrayList<Category>();

    public void addCategory(Category category) {
        if (mCategoryList == null) {
            mCategoryList = new ArrayList<Category>();
        }
        mCategoryList.add(category);
    }

    public int getCategoryCount() {
        return mCategoryList == null ? 0 : mCategoryList.size();
    }

    public List<Category> getCategoryList() {
        return mCategoryList;
    }

    public void setCategoryList(List<Category> categoryList) {
        mCategoryList = categoryList;
    }
}
