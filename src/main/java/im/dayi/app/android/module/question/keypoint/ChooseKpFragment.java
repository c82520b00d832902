/*
 * Shows the key points of one category, passed in through the arguments bundle, and hands the
 * tapped key point to a registered callback. The list is taken from the bundle when arguments are
 * set. The view lookup happens in onCreateView, and the adapter and click listener are attached in
 * onActivityCreated, which the lifecycle runs afterwards.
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
import im.dayi.app.android.model.keypoint.KeyPoint;

import java.util.List;

public class ChooseKpFragment extends SherlockFragment {

    /**
     * Bundle key under which the host stores the serializable key point list.
     */
    public static final String FIELD_KP_LIST = "kp_list";
    private List<KeyPoint> mKpList;
    private ListView mKpListView;
    ChooseKeypointCallback mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.question_choose_kp_fragment, null);
        mKpListView = (ListView) view.findViewById(R.id.question_choose_kp_list);
        return view;
    }

    @Override
    public void setArguments(Bundle bundle) {
        // A null bundle keeps any earlier list but is still handed to the superclass.
        if(bundle != null) {
            mKpList = (List<KeyPoint>) bundle.getSerializable(FIELD_KP_LIST);
        }
        super.setArguments(bundle);
    }

    public void setCallback(ChooseKeypointCallback callback) {
        mCallback = callback;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // With a null list the adapter reports zero rows, so the screen shows an empty list
        // instead of failing.
        final KeyPointListAdapter<KeyPoint> adapter = new KeyPointListAdapter<KeyPoint>(getActivity(), mKpList);
        
        mKpListView.setAdapter(adapter);
        
        mKpListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored until setCallback has been called. An out-of-range position
                // yields null from the adapter, and that null is passed on as is.
                if(mCallback != null) {
                    KeyPoint KeyPoint = adapter.getItem(position);
                    mCallback.onChooseKeypoint(KeyPoint);
                }
            }
            
        });
    }


    /**
     * Implemented by the host to receive the chosen key point, which completes the selection.
     */
    public interface ChooseKeypointCallback {
        public void onChooseKeypoint(KeyPoint KeyPoint);
    }
}
