/*
 * Shows and toggles two notification switches, voice and vibrate, each stored as a boolean in the
 * shared Preferences. initViews draws both icons from the stored values; a tap on a row or its
 * icon flips the stored value and redraws that icon. The preference keys are the only state, so
 * the screen always reflects what is saved.
 */
package im.dayi.app.android.module.mine.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.minevia.android.common.util.Preferences;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSherlockActionbarActivity;

/**
 * 消息提醒
 *
 */
public class NotificationSettingsActivity extends BaseSherlockActionbarActivity implements View.OnClickListener {
	private RelativeLayout mVoiceLayout;
	private ImageView mVoiceView;
	private RelativeLayout mVibrateLayout;
	private ImageView mVibrateView;

	private Preferences mPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_setting_notification);
		mPref = Preferences.getInstance();
		initViews();
	}
	
	private void initViews() {
		setAbTitle("消息提醒");
		mVoiceLayout = (RelativeLayout) findViewById(R.id.settings_msg_voice_layout);
		mVoiceView = (ImageView) findViewById(R.id.settings_msg_voice);
		mVibrateLayout = (RelativeLayout) findViewById(R.id.settings_msg_vibrate_layout);
		mVibrateView = (ImageView) findViewById(R.id.settings_msg_vibrate);

		mVoiceLayout.setOnClickListener(this);
		mVoiceView.setOnClickListener(this);
		mVibrateLayout.setOnClickListener(this);
		mVibrateView.setOnClickListener(this);

		// Icons start from the saved flags, not from the layout defaults.
		setVoiceRadioDisplay(mPref.getBoolean("pref_notification_voice"));
		setVibrateRadioDisplay(mPref.getBoolean("pref_notification_vibrate"));
	}

	@Override
	public void onClick(View v) {
		// The row and its icon both toggle, so a tap anywhere on the line works.
		if (v == mVoiceLayout || v == mVoiceView) {
			triggerVoiceRadio();
		} else if (v == mVibrateLayout || v == mVibrateView) {
			triggerVibrateRadio();
		}
	}

	/**
	 * Reads the saved flag, writes its negation and draws that same negation, so store and icon
	 * agree: stored true becomes false and shows the unchecked radio.
	 */
	private void triggerVoiceRadio() {
		boolean isOpen = mPref.getBoolean("pref_notification_voice");
		mPref.set("pref_notification_voice", !isOpen);
		setVoiceRadioDisplay(!isOpen);
	}

	private void setVoiceRadioDisplay(boolean isOpen) {
		mVoiceView.setImageResource(isOpen ? R.drawable.public_radio_checked : R.drawable.public_radio);
	}

	/**
	 * Same flip as triggerVoiceRadio, for the vibrate key.
	 */
	private void triggerVibrateRadio() {
		boolean isOpen = mPref.getBoolean("pref_notification_vibrate");
		mPref.set("pref_notification_vibrate", !isOpen);
		setVibrateRadioDisplay(!isOpen);
	}

	private void setVibrateRadioDisplay(boolean isOpen) {
		mVibrateView.setImageResource(isOpen ? R.drawable.public_radio_checked : R.drawable.public_radio);
	}
}
