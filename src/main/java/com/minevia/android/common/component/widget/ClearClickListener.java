/*
 * Click handler that empties the text of the RightClearEditText it was built with, whatever view
 * was clicked.
 */
package com.minevia.android.common.component.widget;

import android.view.View;

class ClearClickListener implements View.OnClickListener {
	
	final RightClearEditText editText;

	ClearClickListener(RightClearEditText editText) {
		super();
		this.editText = editText;
	}

	@Override
	public void onClick(View v) {
		editText.setText("");
	}
}
