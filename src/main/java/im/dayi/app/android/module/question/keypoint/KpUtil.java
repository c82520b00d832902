/*
 * Builds the application-wide subject tree used by the key point picker from JSON. It prefers a
 * copy stored in preferences and falls back to a bundled asset file. The JSON is an array of
 * subjects, each with an id, a name and a children array of categories; each category's children
 * array holds key points with an id and a name. The shared list is replaced with a new empty one
 * before parsing, so after a normal return callers find a non-null list, which may be empty or
 * only partly filled.
 */
package im.dayi.app.android.module.question.keypoint;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.Logger;
import com.minevia.android.common.util.AppUtils;
import com.minevia.android.common.util.Preferences;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.model.keypoint.Category;
import im.dayi.app.android.model.keypoint.KeyPoint;
import im.dayi.app.android.model.keypoint.Subject;
import im.dayi.app.library.util.JSONUtil;

import java.util.ArrayList;

public class KpUtil {
    public static void initSubjectKeypointData(Context mContext) {
        String json = Preferences.getInstance().getString("pref_kps");
        // A missing or empty stored value falls back to the asset.
        if(TextUtils.isEmpty(json)) {
            json = AppUtils.readFromAsset(mContext,"kps.json");
        }
        Subject subject;
        Category category;
        KeyPoint keyPoint;
        DayiWorkshopApplication.mSubjectForKeyPointsList = new ArrayList<Subject>();
        try {
            JSONArray subjectArray = JSONUtil.toJSONArray(json);
            // A null array leaves the shared list empty.
            if(subjectArray == null) {
                return;
            }
            int subjectCount = subjectArray.size();
            for(int i=0; i<subjectCount; i++) {
                //科目
                JSONObject subjectObject = subjectArray.getJSONObject(i);
                subject = new Subject();
                // getIntValue gives 0 when the key is missing, so entries without an id get id 0.
                subject.setId(subjectObject.getIntValue("id"));
                subject.setName(subjectObject.getString("name"));
                JSONArray children = subjectObject.getJSONArray("children");
                
                // A subject without a children array is kept with no categories, and the picker
                // then lets it be selected directly.
                if(children != null) {
                    int categoryCount = children.size();
                    for(int j=0; j<categoryCount; j++) {
                        //教材目录
                        JSONObject categoryObject = children.getJSONObject(j);
                        category = new Category();
                        category.setId(categoryObject.getIntValue("id"));
                        category.setName(categoryObject.getString("name"));
                        
                        JSONArray kps = categoryObject.getJSONArray("children");
                        // A category without a children array is kept with no key points, so
                        // choosing it ends the selection at the category.
                        if(kps != null) {
                            int keypointCount = kps.size();
                            for(int k=0; k<keypointCount; k++) {
                                //知识点
                                JSONObject keypointObject = kps.getJSONObject(k);
                                keyPoint = new KeyPoint();
                                keyPoint.setId(keypointObject.getIntValue("id"));
                                keyPoint.setName(keypointObject.getString("name"));
                                category.addKeyPoint(keyPoint);
                            }
                        }
                        
                        subject.addCategory(category);
                    }
                }
                
                // Subjects are appended one at a time, so an exception part way through leaves the
                // earlier subjects in the list.
                DayiWorkshopApplication.mSubjectForKeyPointsList.add(subject);
            }
            
        } catch (Exception e) {
            // Any parse error is only logged. Callers are not told the load failed and see
            // whatever was built up to that point.
            Logger.e("DYJ", "Read Subject Data Exception", e);
        }
    }

}
