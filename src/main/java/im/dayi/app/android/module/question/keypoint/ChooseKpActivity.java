/*
 * Runs a three-step picker (subject, then category, then key point) by swapping list fragments
 * into one frame, and returns the chosen path to the caller as an activity result. Each fragment
 * reports its choice through a callback that this activity implements. A level with no children
 * ends the flow early, with zero ids and empty names for the levels below it. The selected subject
 * and category are kept in fields between steps, so each callback relies on the earlier step
 * having set them.
 */
package im.dayi.app.android.module.question.keypoint;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragment;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.model.keypoint.Category;
import im.dayi.app.android.model.keypoint.KeyPoint;
import im.dayi.app.android.model.keypoint.Subject;

import java.io.Serializable;

public class ChooseKpActivity extends BaseSherlockActionbarActivity implements ChooseCategoryFragment.ChooseCategoryCallback, ChooseKpFragment.ChooseKeypointCallback, ChooseSubjectFragment.ChooseSubjectCallback{
    
    private ChooseSubjectFragment mSubjectFragment;
    private ChooseCategoryFragment mCategoryFragment;
    /**
     * Set when the key point list is shown and read when a key point is picked.
     */
    private Category mSelectedCategory;
    private ChooseKpFragment mKpFragment;
    /**
     * Set when the category list is shown. The category and key point callbacks read it to fill
     * the subject part of the result.
     */
    private Subject mSelectedSubject;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.question_choose_kp);
        setAbTitle("选择知识点");
        
        // On recreation the whole restored back stack is popped, so the picker starts again from
        // the subject list. This matters because the selected subject and category fields are not
        // restored.
        if(savedInstanceState != null) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        displaySubjectFragment();
    }
    
    private void displaySubjectFragment() {
        mSubjectFragment = new ChooseSubjectFragment();
        Bundle subjectBundle = new Bundle();
        
        // The shared subject tree is loaded only when it is null or empty. KpUtil fills that
        // shared field, so the bundle below sees the loaded data.
        if(DayiWorkshopApplication.mSubjectForKeyPointsList == null || DayiWorkshopApplication.mSubjectForKeyPointsList.size() == 0) {
            KpUtil.initSubjectKeypointData(this);
        }
        
        // The cast needs the shared list to be serializable; KpUtil creates it as an ArrayList.
        subjectBundle.putSerializable(ChooseSubjectFragment.FIELD_SUBJECT_LIST, (Serializable) DayiWorkshopApplication.mSubjectForKeyPointsList);
        mSubjectFragment.setArguments(subjectBundle);
        mSubjectFragment.setCallback(this);
        // The subject list is the root step, so it is not added to the back stack, and pressing
        // back there leaves the activity.
        replaceFragment(mSubjectFragment, false);
    }
    
    private void displayCategoryFragment(Subject subject) {
        mSelectedSubject = subject;
        
        mCategoryFragment = new ChooseCategoryFragment();
        Bundle categoryBundle = new Bundle();
        categoryBundle.putSerializable(ChooseCategoryFragment.FIELD_CATEGORY_LIST, (Serializable) subject.getCategoryList());
        mCategoryFragment.setArguments(categoryBundle);
        mCategoryFragment.setCallback(this);
        // Added to the back stack so that back returns to the subject list.
        replaceFragment(mCategoryFragment, true);
    }
    
    private void displayKpFragment(Category category) {
        mSelectedCategory = category;
        
        mKpFragment = new ChooseKpFragment();
        Bundle kpBundle = new Bundle();
        kpBundle.putSerializable(ChooseKpFragment.FIELD_KP_LIST, (Serializable) category.getKeyPointList());
        mKpFragment.setArguments(kpBundle);
        mKpFragment.setCallback(this);
        replaceFragment(mKpFragment, true);
    }

    /**
     * Replaces whatever fragment is in the single frame. canBack decides whether the back key can
     * undo this step.
     */
    private void replaceFragment(SherlockFragment fragment, boolean canBack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction()
                .replace(R.id.question_choose_kp_frame, fragment);

        if(canBack) {
            ft.addToBackStack(null);
        }
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

    @Override
    public void onChooseSubjet(Subject subject) {
        if(subject != null) {
            // For example, a subject with id 5 and no categories returns categoryId 0, kpId 0,
            // empty category and key point names, resultKpId 5, and resultKpName equal to the
            // subject name.
            if(subject.getCategoryCount() > 0) {
                displayCategoryFragment(subject);
            }else {
                //科目下没有目录，直接提交科目
                submitKp(subject.getId(), subject.getName(), 0, "", 0, "", subject.getId(), subject.getName());
            }
        }
    }
    
    @Override
    public void onChooseCategory(Category category) {
        if(category != null) {
            // Needs mSelectedSubject, which displayCategoryFragment set before this list was
            // shown. With no key points the result stops at the category: resultKpId is the
            // category id, and resultKpName is the subject name, a hyphen and the category name,
            // such as "Math-Algebra".
            if(category.getKeyPointCount() > 0) {
                displayKpFragment(category);
            }else {
                //目录下没有知识点，直接提交目录
                submitKp(mSelectedSubject.getId(), mSelectedSubject.getName(), category.getId(), category.getName(), 0, "", category.getId(), mSelectedSubject.getName() + "-" + category.getName());
            }
        }
    }
    
    @Override
    public void onChooseKeypoint(KeyPoint keypoint) {
        // Every level is filled here. resultKpName joins the subject name and the key point name
        // with a hyphen and leaves out the category name.
        if(keypoint != null) {
            //排到最后的知识点被选择
            submitKp(mSelectedSubject.getId(), mSelectedSubject.getName(), mSelectedCategory.getId(), mSelectedCategory.getName(), keypoint.getId(), keypoint.getName(), keypoint.getId(), mSelectedSubject.getName() + "-" + keypoint.getName());
        }
    }
    
    /**
     * Packs the chosen path into the result intent under fixed key names that the caller reads,
     * marks the result OK and closes the picker. The resultKp fields always carry the deepest
     * level actually chosen.
     */
    private void submitKp(int subjectId, String subjectName, int categoryId, String categoryName, int kpId, String kpName, int resultKpId, String resultKpName) {
        Intent intent = new Intent();
        intent.putExtra("subjectId", subjectId);
        intent.putExtra("subjectName", subjectName);
        intent.putExtra("categoryId", categoryId);
        intent.putExtra("categoryName", categoryName);
        intent.putExtra("kpId", kpId);
        intent.putExtra("kpName", kpName);
        intent.putExtra("resultKpId", resultKpId);
        intent.putExtra("resultKpName", resultKpName);
        setResult(RESULT_OK, intent);
        finish();
    }

}
