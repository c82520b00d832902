/*
 * Keeps at most one loading dialog, in a static field. Showing hides any current dialog, builds a
 * new one on the given context and starts its frame animation. Hiding dismisses it and clears the
 * field.
 */
package im.dayi.app.library.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import im.dayi.app.library.R;

/**
 * <pre>
 * Description: 加载中对话框，同一时间只显示一个
 * </pre>
 */
public class CustomProgressDialog extends Dialog
{
	/**
	 * The newest dialog, or null when none is showing; it keeps the context it was built with
	 * until it is hidden.
	 */
	private static CustomProgressDialog sDialog;

	private CustomProgressDialog(Context context)
	{
		super(context, R.style.customProgressDialog);
		setContentView(R.layout.widget_dialog_loading);
	}

	/**
	 * <pre>
	 * Description: 显示加载框，已显示的先关闭
	 * </pre>
	 * @param cancelable 能否用返回键关闭
	 * @param msg 提示文字，为空时不显示
	 */
	public static void showProgressDialog(Context context, boolean cancelable, String msg)
	{
		// Closing first keeps a single dialog on screen, and the next hide closes it whichever
		// caller asks.
		hideProgressDialog();
		sDialog = new CustomProgressDialog(context);
		sDialog.setCancelable(cancelable);
		TextView tipView = (TextView) sDialog.findViewById(R.id.loading_tip);
		tipView.setText(msg);
		tipView.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
		ImageView imageView = (ImageView) sDialog.findViewById(R.id.widget_dialog_loading_image);
		imageView.setImageResource(R.anim.widget_loading_progress_round);
		((AnimationDrawable) imageView.getDrawable()).start();
		sDialog.show();
	}

	/**
	 * <pre>
	 * Description: 关闭加载框
	 * </pre>
	 */
	public static void hideProgressDialog()
	{
		if (sDialog != null)
		{
			sDialog.dismiss();
			// Clearing the field makes a second hide do nothing.
			sDialog = null;
		}
	}
}
