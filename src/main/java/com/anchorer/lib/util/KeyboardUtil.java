/*
 * Hides the soft keyboard for an EditText by asking the system input method service to close input
 * for that view's window.
 */
package com.anchorer.lib.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 软键盘工具类
 */
public class KeyboardUtil
{
	/**
	 * 收起输入框的软键盘
	 */
	public static void closeInputKeyboard(EditText editText)
	{
		InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Passing 0 rather than HIDE_IMPLICIT_ONLY hides the keyboard even when the user opened it
		// explicitly.
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
}
