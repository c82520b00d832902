/*
 * Base fragment that inflates a layout chosen earlier through setContentView. It keeps the
 * broadcast receivers it registered on the host activity so that onDestroy can unregister them
 * all.
 */
package im.dayi.app.android.base;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;

import im.dayi.app.library.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends SherlockFragment {
    private List<BroadcastReceiver> mReceiverList;

    private int layout_id = 0;

    /**
     * Must be called before onCreateView, for example in onCreate. Otherwise layout_id stays 0 and
     * no view is created.
     */
    public void setContentView(int layout_id) {
        this.layout_id = layout_id;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getView();
        // An existing view is reused. With no view and no layout id the fragment returns null and
        // shows nothing.
        if (view == null && layout_id != 0){
            view = inflater.inflate(layout_id, container, false);
        }
        return view;
    }

    protected void registerReceiver(BroadcastReceiver receiver, String... actions) {
        // A receiver already in the list is ignored, so registering it again with other actions
        // does not add those actions.
        if (mReceiverList == null || !mReceiverList.contains(receiver)) {
            IntentFilter iFilter = new IntentFilter();
            for (String action : actions) {
                iFilter.addAction(action);
            }
            getActivity().registerReceiver(receiver, iFilter);
            if (mReceiverList == null) mReceiverList = new ArrayList<>();
            mReceiverList.add(receiver);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering goes through getActivity(), so it runs before super.onDestroy while the
        // fragment is still attached.
        if (mReceiverList != null && mReceiverList.size() > 0) {
            for (BroadcastReceiver receiver : mReceiverList) {
                getActivity().unregisterReceiver(receiver);
            }
            mReceiverList.clear();
            mReceiverList = null;
        }
        super.onDestroy();
    }

    /**
     * Uses getView(), so it works only after onCreateView has returned a non-null view.
     */
    public <T extends View> T bindView(int id) {
        return (T) getView().findViewById(id);
    }

    public <T extends View> T bindView(View parent, int id) {
        return parent == null ? null : (T) parent.findViewById(id);
    }

    public <T extends View> T bindView(int id, View.OnClickListener onclickListener) {
        View v = getView().findViewById(id);
        if (v != null) v.setOnClickListener(onclickListener);
        return (T) v;
    }

    protected void sendMessageToHandler(Handler handler, int what, Object obj) {
        Message message = new Message();
        message.what = what;
        message.obj = obj;
        handler.sendMessage(message);
    }

    public void showFailText(String failMessage, Message msg) {
        String showMessage = msg.obj == null ? null : (String) msg.obj;
        ToastUtil.show(!TextUtils.isEmpty(showMessage) ? failMessage + "：" + showMessage : failMessage);
    }
}
