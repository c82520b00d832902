/*
 * Shows a list of categories passed in through the arguments bundle and reports the tapped
 * category to a registered callback. The list is read from the bundle when arguments are set, the
 * list view is found when the view is built, and the two are joined by an adapter once the hosting
 * activity exists. This relies on the fragment lifecycle running onCreateView before
 * onActivityCreated.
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
import im.dayi.app.android.model.keypoint.Category;

import java.util.List;

public class ChooseCategoryFragment extends SherlockFragment {

    /**
     * Bundle key under which the host stores the serializable category list.
     */
    public static final String FIELD_CATEGORY_LIST = "category_list";
    private List<Category> mCategoryList;
    private ListView mCategoryListView;
    ChooseCategoryCallback mCallback;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.question_choose_kp_fragment, null);
        mCategoryListView = (ListView) view.findViewById(R.id.question_choose_kp_list);
        return view;
    }

    @Override
    public void setArguments(Bundle bundle) {
        if(bundle != null) {
            mCategoryList = (List<Category>) bundle.getSerializable(FIELD_CATEGORY_LIST);
        }
        super.setArguments(bundle);
    }

    public void setCallback(ChooseCategoryCallback callback) {
        mCallback = callback;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // A null list gives an adapter with zero rows rather than a failure, because the adapter
        // counts null as empty.
        final KeyPointListAdapter<Category> adapter = new KeyPointListAdapter<Category>(getActivity(), mCategoryList);
        
        mCategoryListView.setAdapter(adapter);
        
        mCategoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored until a callback is set. The adapter returns null for positions
                // outside the list, and the host gets whatever it returns.
                if(mCallback != null) {
                    Category category = adapter.getItem(position);
                    mCallback.onChooseCategory(category);
                }
            }
            
        });
    }


    /**
     * Implemented by the host to learn which category was chosen.
     */
    public interface ChooseCategoryCallback {
        public void onChooseCategory(Category category);
    }
}
