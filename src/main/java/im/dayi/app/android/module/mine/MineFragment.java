/*
 * Builds the "mine" page: onCreateView inflates the layout and registers this fragment as click
 * listener on eight rows, and onClick either opens the matching activity or starts logout. Logout
 * shows a progress dialog and asks the shared API center to reply to mHandler with MSG_SUCCESS. On
 * that reply the handler clears the user session, sends a logout broadcast through the application
 * context and posts an event that cancels audio/video chat. The handler relies on mUserUtils, set
 * in onActivityCreated, and mAppContext, set in logout.
 */
package im.dayi.app.android.module.mine;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.minevia.android.common.util.UserSession;

import de.greenrobot.event.EventBus;

import im.dayi.app.android.DayiWorkshopApplication;
import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseFragment;
import im.dayi.app.android.manager.event.AVChatEvent;
import im.dayi.app.android.module.course.MyCourseActivity;
import im.dayi.app.android.module.mine.setting.SettingsActivity;
import im.dayi.app.android.module.mine.student.MyFansActivity;
import im.dayi.app.android.module.mine.student.MyStudentsActivity;
import im.dayi.app.android.module.orders.OrderHomeActivity;
import im.dayi.app.android.module.teacher.UserInfoActivity;
import im.dayi.app.library.view.CustomProgressDialog;

/**
 * 我的
 *
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Row views kept only so onClick can tell them apart by identity.
	 */
	private RelativeLayout mInfoLayout;
    private RelativeLayout mQuestionLayout;
    private RelativeLayout mCourseLayout;
    private RelativeLayout mOrderLayout;
    private RelativeLayout mFansLayout;
    private RelativeLayout mStudentLayout;
	private RelativeLayout mSettingLayout;
    private RelativeLayout mLogoutView;

	/**
	 * Message code handed to the logout call and matched in mHandler, so the two must stay equal.
	 */
	private final int MSG_SUCCESS = 0x01;

    UserSession mUserUtils;

    /**
     * Application context saved at logout time, so the broadcast can still be sent if the fragment
     * has lost its activity before the reply arrives.
     */
    private Context mAppContext;

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// With a null parent the layout root's XML layout params are not applied; the fragment
		// manager attaches the returned view itself.
		View view = inflater.inflate(R.layout.my, null);
		mInfoLayout = (RelativeLayout)bindView(view, R.id.my_info_layout);
        mLogoutView = (RelativeLayout)bindView(view, R.id.my_logout);
        mQuestionLayout = (RelativeLayout)bindView(view, R.id.my_question);
        mCourseLayout = (RelativeLayout)bindView(view, R.id.my_course);
        mOrderLayout = (RelativeLayout)bindView(view, R.id.my_orders);
        mFansLayout = (RelativeLayout)bindView(view, R.id.my_fans);
        mStudentLayout = (RelativeLayout)bindView(view, R.id.my_students);
		mSettingLayout = (RelativeLayout)bindView(view, R.id.my_settings);

		mInfoLayout.setOnClickListener(this);
        mLogoutView.setOnClickListener(this);
        mQuestionLayout.setOnClickListener(this);
        mCourseLayout.setOnClickListener(this);
        mOrderLayout.setOnClickListener(this);
        mFansLayout.setOnClickListener(this);
        mStudentLayout.setOnClickListener(this);
		mSettingLayout.setOnClickListener(this);

		return view;
	}

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Session singleton whose logout() the handler calls to clear the stored user.
        mUserUtils = UserSession.getInstance();
    }

    @Override
	public void onClick(View v) {
        // A click arriving after the fragment is detached does nothing, since each branch needs an
        // activity to build its Intent or dialog.
        if (getActivity() == null) {
            return;
        }

        if (v == mInfoLayout) {
            startActivity(new Intent(getActivity(), UserInfoActivity.class));
        } else if (v == mQuestionLayout) {
			startActivity(new Intent(getActivity(), MyQuestionActivity.class));
        } else if (v == mCourseLayout) {
            startActivity(new Intent(getActivity(), MyCourseActivity.class));
        } else if (v == mOrderLayout) {
            startActivity(new Intent(getActivity(), OrderHomeActivity.class));
        } else if (v == mFansLayout) {
            startActivity(new Intent(getActivity(), MyFansActivity.class));
        } else if (v == mStudentLayout) {
            startActivity(new Intent(getActivity(), MyStudentsActivity.class));
        } else if (v == mSettingLayout) {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
        } else if (v == mLogoutView) {
            logout();
		}
	}

    private void logout() {
        // The dialog is hidden only in mHandler's MSG_SUCCESS branch.
        mAppContext = getActivity().getApplicationContext();
        CustomProgressDialog.showProgressDialog(getActivity(), false, "正在注销");
        // Only one message code is given to this call, and the handler reacts to that code alone.
        DayiWorkshopApplication.apiCenter.logout(mHandler, MSG_SUCCESS);
    }

	/**
	 * The Handler binds to the looper of the thread that creates the fragment, normally the main
	 * thread, so its callback can show toasts and hide the dialog directly.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
                case MSG_SUCCESS:
                    // If the fragment is detached when the reply comes in, only the toast is
                    // skipped; the local session is still cleared.
                    CustomProgressDialog.hideProgressDialog();
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), "注销成功！", Toast.LENGTH_SHORT).show();
                    }

                    // 清除用户记录并发送注销广播
                    mUserUtils.logout();
                    Intent intent = new Intent();
                    intent.setAction("im.dayi.android.logout");
                    mAppContext.sendBroadcast(intent);

                    EventBus.getDefault().post(new AVChatEvent(AVChatEvent.TYPE_CANCEL_AV));
                    break;
			}
			// Returning false lets the Handler's own handleMessage run as well; for a plain
			// Handler that does nothing.
			return false;
		}
	});
}
