/*
 * Hosts a MyQuestionListFragment in a single-fragment layout titled "my questions", pausing its
 * media player whenever the activity pauses. A login-expiry broadcast closes the screen; its
 * receiver is registered in onCreate and unregistered in onDestroy.
 */
package im.dayi.app.android.module.mine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;
import im.dayi.app.android.module.question.MyQuestionListFragment;

/**
 * 我的问题
 *
 */
public class MyQuestionActivity extends BaseSherlockActionbarActivity {
	private MyQuestionListFragment mMyQuestionFragment;
	private LoginExpireReceiver mLoginExpireReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_activity_singlefragment);
		setAbTitle("我的问题");
		registerReceiver();
		mMyQuestionFragment = new MyQuestionListFragment();
		// commitAllowingStateLoss commits even if instance state was already saved, at the cost of
		// the transaction not being restored.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.public_activity_singlefragment, mMyQuestionFragment)
				.commitAllowingStateLoss();

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mMyQuestionFragment != null) {
			// Stops playback when the screen leaves the foreground; the null check covers a pause
			// before onCreate set the field.
			mMyQuestionFragment.pauseMediaPlayer();
		}
	}

	private void registerReceiver() {
		mLoginExpireReceiver = new LoginExpireReceiver();
		IntentFilter filter = new IntentFilter("im.dayi.android.login.expire");
		registerReceiver(mLoginExpireReceiver, filter);
	}

	class LoginExpireReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			MyQuestionActivity.this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mLoginExpireReceiver != null) {
			unregisterReceiver(mLoginExpireReceiver);
		}
	}
}
