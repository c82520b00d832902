/*
 * Builds a dialog in code with no title bar: a vertical stack of a title text, a single-line input
 * field and a full-width button, padded by 16dp. setTitle and setPositiveButton return the dialog,
 * so calls can be chained. The dialog itself never reads, checks or clears the field; whoever
 * handles the button does that through getEditText.
 */
package com.minevia.android.common.component.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.anchorer.lib.util.BaseViewUtils;

/**
 * A title, one input field and a confirm button. The button's listener reads getEditText() and
 * dismisses the dialog itself; the back key cancels it.
 */
public class InputDialog extends Dialog {
    private TextView mTitleView;
    private EditText mEditText;
    private Button mPositiveButton;

    public InputDialog(Context context) {
        super(context);
        // Window features must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int padding = BaseViewUtils.dp2px(context, 16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        mTitleView = new TextView(context);
        mTitleView.setTextSize(18);
        root.addView(mTitleView);
        mEditText = new EditText(context);
        // A single-line field stays one row high, and the enter key does not add line breaks.
        mEditText.setSingleLine();
        root.addView(mEditText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        mPositiveButton = new Button(context);
        root.addView(mPositiveButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    public InputDialog setTitle(String title) {
        mTitleView.setText(title);
        return this;
    }

    public InputDialog setPositiveButton(String text, View.OnClickListener listener) {
        mPositiveButton.setText(text);
        // A null listener leaves the button showing, but a tap on it then does nothing.
        mPositiveButton.setOnClickListener(listener);
        return this;
    }

    public EditText getEditText() {
        return mEditText;
    }
}
