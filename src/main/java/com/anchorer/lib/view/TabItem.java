/*
 * Holds one tab's views and paired resource ids; the package-private setActive, called by
 * TabContainer, switches background, text colour and optional icon together between their normal
 * and active forms.
 */
package com.anchorer.lib.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 一个标签：背景、文字颜色、图标各有普通和选中两种资源；没有图标时 image 为 null
 */
public class TabItem
{
	/**
	 * Package-private so TabContainer can attach the tab's click listener to it.
	 */
	final RelativeLayout layout;
	private final Context mContext;
	private final TextView mTextView;
	private final ImageView mImageView;
	private final int mBgRes, mBgActiveRes;
	private final int mTextColorRes, mTextColorActiveRes;
	private final int mIconRes, mIconActiveRes;

	public TabItem(Context context, RelativeLayout layout, TextView text, ImageView image, int bgRes, int bgActiveRes,
			int textColorRes, int textColorActiveRes, int iconRes, int iconActiveRes)
	{
		mContext = context;
		this.layout = layout;
		mTextView = text;
		mImageView = image;
		mBgRes = bgRes;
		mBgActiveRes = bgActiveRes;
		mTextColorRes = textColorRes;
		mTextColorActiveRes = textColorActiveRes;
		mIconRes = iconRes;
		mIconActiveRes = iconActiveRes;
	}

	void setActive(boolean active)
	{
		layout.setBackgroundResource(active ? mBgActiveRes : mBgRes);
		// The colour ids are colour resources resolved through the context, not raw ARGB values.
		mTextView.setTextColor(mContext.getResources().getColor(active ? mTextColorActiveRes : mTextColorRes));
		// When the tab has no ImageView, this step is skipped and the icon ids go unused.
		if (mImageView != null)
		{
			mImageView.setImageResource(active ? mIconActiveRes : mIconRes);
		}
	}
}
