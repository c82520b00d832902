/*
 * Builds a dialog in code with no title bar: a vertical layout holding a message text above a row
 * of two buttons that start hidden. Each setter fills its view and returns the same dialog, so
 * calls can be chained before show(). Calling a button setter again replaces its text and its
 * click handler.
 */
package com.minevia.android.common.component.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.anchorer.lib.util.BaseViewUtils;

/**
 * Message with a negative and a positive button, set up in a chain:
 * new CustomAlertDialog(ctx).setMessage(..).setNegativeButton(..).setPositiveButton(..).show().
 * A button shows only once it is set. The negative button always closes the dialog; the positive
 * one closes it only when no listener is given (a listener dismisses it itself).
 */
public class CustomAlertDialog extends Dialog {
    private TextView mMessageView;
    private Button mNegativeButton;
    private Button mPositiveButton;

    public CustomAlertDialog(Context context) {
        super(context);
        // Runs before setContentView at the end of the constructor, because a window feature
        // cannot be requested once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The same 16dp is used around the whole layout and as the gap below the message.
        int padding = BaseViewUtils.dp2px(context, 16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);
        mMessageView = new TextView(context);
        mMessageView.setTextSize(16);
        mMessageView.setPadding(0, 0, 0, padding);
        root.addView(mMessageView);
        LinearLayout buttons = new LinearLayout(context);
        // The negative button is added first, so it sits at the start of the row and the positive
        // button follows it.
        mNegativeButton = addButton(buttons);
        mPositiveButton = addButton(buttons);
        root.addView(buttons);
        setContentView(root);
    }

    private Button addButton(LinearLayout parent) {
        Button button = new Button(getContext());
        button.setVisibility(View.GONE);
        // Zero width with weight 1 makes the visible buttons split the row evenly; a GONE button
        // takes no space, so a single set button fills the whole row.
        parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    public CustomAlertDialog setMessage(String message) {
        mMessageView.setText(message);
        return this;
    }

    public CustomAlertDialog setNegativeButton(String text, final View.OnClickListener listener) {
        mNegativeButton.setText(text);
        mNegativeButton.setVisibility(View.VISIBLE);
        mNegativeButton.setOnClickListener(v -> {
            // Dismissal comes before the caller's listener, so that listener runs after the dialog
            // has already been told to close.
            dismiss();
            if (listener != null) {
                listener.onClick(v);
            }
        });
        return this;
    }

    public CustomAlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
        mPositiveButton.setText(text);
        mPositiveButton.setVisibility(View.VISIBLE);
        mPositiveButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(v);
            } else {
                dismiss();
            }
        });
        return this;
    }
}
