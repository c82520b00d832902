/*
 * Builds a centred confirmation dialog with a confirm and a cancel button. Confirm closes the
 * dialog and then runs the optional callback, while cancel only closes it.
 */
package im.dayi.app.android.module.question.answer;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.minevia.android.common.util.PopupHelper;

import im.dayi.app.android.R;

public class AudioDeleteDialog extends Dialog {
	
	private TextView mSureBtn;
	private TextView mCancelBtn;
	
	public AudioDeleteDialog(Context context, final PopupHelper.TriggerCallback callback) {
		super(context, R.style.AudioAnswerDeleteDialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.pop_answer_delete, null);
		mSureBtn = (TextView) view.findViewById(R.id.pop_answer_delete_btn_sure);
		mCancelBtn = (TextView) view.findViewById(R.id.pop_answer_delete_btn_cancel);
		mSureBtn.setOnClickListener(v -> {
			// The dialog is dismissed before the callback runs. A null callback makes confirm
			// behave like cancel.
			dismiss();
			if (callback != null) {
				callback.onTrigger();
			}
		});
		mCancelBtn.setOnClickListener(v -> dismiss());
		setContentView(view);
		// The window size and gravity are set after the content view, so the dialog wraps its
		// layout instead of taking the theme's default size.
		final Window window = this.getWindow();
		final WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		wl.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		wl.gravity = Gravity.CENTER;
		window.setAttributes(wl);
	}
}
