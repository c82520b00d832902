/*
 * Lists subjects passed in through the arguments bundle and reports the tapped subject to a
 * registered callback. The bundle is read when arguments are set, the list view is looked up in
 * onCreateView, and the adapter and click handling are wired in onActivityCreated. The lifecycle
 * order guarantees that the view exists by then.
 */
package im.dayi.app.android.module.question.keypoint;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;

import im.dayi.app.android.R;
import im.dayi.app.android.model.keypoint.Subject;

import java.util.List;

public class ChooseSubjectFragment extends SherlockFragment {

    /**
     * Bundle key under which the host stores the serializable subject list.
     */
    public static final String FIELD_SUBJECT_LIST = "subject_list";
    private List<Subject> mSubjectList;
    private ListView mSubjectListView;
    ChooseSubjectCallback mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.question_choose_kp_fragment, null);
        mSubjectListView = (ListView) view.findViewById(R.id.question_choose_kp_list);
        return view;
    }

    @Override
    public void setArguments(Bundle bundle) {
        // A null bundle leaves the stored list as it was, while the superclass still receives the
        // bundle.
        if(bundle != null) {
            mSubjectList = (List<Subject>) bundle.getSerializable(FIELD_SUBJECT_LIST);
        }
        super.setArguments(bundle);
    }

    public void setCallback(ChooseSubjectCallback callback) {
        mCallback = callback;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The adapter treats a null list as empty, so a missing subject list gives zero rows.
        final KeyPointListAdapter<Subject> adapter = new KeyPointListAdapter<Subject>(getActivity(), mSubjectList);
        
        mSubjectListView.setAdapter(adapter);
        
        mSubjectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are dropped when no callback is registered. A position outside the list
                // makes the adapter return null, which reaches the callback unchanged.
                if(mCallback != null) {
                    Subject subject = adapter.getItem(position);
                    mCallback.onChooseSubjet(subject);
                }
            }
            
        });
    }


    /**
     * Implemented by the host to receive the chosen subject and decide the next step.
     */
    public interface ChooseSubjectCallback {
        public void onChooseSubjet(Subject subject);
    }
}
