/*
 * Pairs an EditText with a clear button that is visible only while the field has text and empties
 * the field when clicked. Every text change, whether typed, cleared or set through setText, passes
 * through one TextWatcher, which updates the button and, when the constructing context implements
 * OnTextChangedListener, forwards the new text. The remaining methods delegate to the wrapped
 * EditText.
 */
package com.anchorer.lib.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 搜索框：输入框加一个清除按钮（有文字时显示，点击清空）；context 实现 OnTextChangedListener 时收到文字变化
 */
public class SearchInputView
{
	public interface OnTextChangedListener
	{
		void onTextChanged(View view, String text);
	}

	private EditText mEditText;

	public SearchInputView(Context context, EditText editText, final ImageView clearView)
	{
		mEditText = editText;
		// The listener is resolved once, here; a context that does not implement the interface,
		// such as an application context, means no text callbacks at all.
		final OnTextChangedListener listener = context instanceof OnTextChangedListener ? (OnTextChangedListener) context : null;
		// The watcher only reacts to later changes, so this sets the button right for pre-filled
		// text instead of leaving whatever visibility the layout gave it.
		clearView.setVisibility(TextUtils.isEmpty(editText.getText()) ? View.GONE : View.VISIBLE);
		// Setting empty text goes through the watcher, which then hides the button and reports ""
		// to the listener.
		clearView.setOnClickListener(v -> mEditText.setText(""));
		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				clearView.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
				if (listener != null)
				{
					listener.onTextChanged(mEditText, s.toString());
				}
			}
		});
	}

	public String getText()
	{
		return mEditText.getText().toString();
	}

	public void setText(String text)
	{
		mEditText.setText(text);
		// Moves the cursor to the end of the new text so further typing appends to it.
		mEditText.setSelection(mEditText.length());
	}

	public EditText getEditText()
	{
		return mEditText;
	}

	public void requestFocus()
	{
		mEditText.requestFocus();
	}

	public void setOnEditorActionListener(TextView.OnEditorActionListener listener)
	{
		mEditText.setOnEditorActionListener(listener);
	}

	public void setOnFocusChangeListener(View.OnFocusChangeListener listener)
	{
		mEditText.setOnFocusChangeListener(listener);
	}
}
