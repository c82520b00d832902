/*
 * Hosts HardQuestionFragment as a child fragment in the question_hard_frame container of its own
 * layout. Each onActivityCreated call builds a new child and swaps it in with replace. Because it
 * commits with commitAllowingStateLoss, the swap still goes through after state has been saved,
 * though it may be lost on restore.
 */
package im.dayi.app.android.module.question.hard;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseFragment;

public class HardQuestionPageFragment extends BaseFragment {

    private HardQuestionFragment mFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.question_hard_page, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mFragment = new HardQuestionFragment();
        getChildFragmentManager().beginTransaction().replace(R.id.question_hard_frame, mFragment).commitAllowingStateLoss();
    }
}
