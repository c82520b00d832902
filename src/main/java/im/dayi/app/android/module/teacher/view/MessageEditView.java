/*
 * Compound form row that inflates a layout with a key label, an editable value, a must-write
 * marker and an underline, and fills it through setters that return the view so calls can be
 * chained. isEmpty and getValueText read back whatever is in the edit field.
 */
package im.dayi.app.android.module.teacher.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.dayi.app.android.R;

public class MessageEditView extends LinearLayout {
    private TextView keyText;
    private EditText valueText;
    private View mustView, underLine;

    public MessageEditView(Context context) {
        this(context, null);
    }

    public MessageEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.define_message_edit_layout, this, true);
        keyText = (TextView)findViewById(R.id.key_view);
        valueText = (EditText)findViewById(R.id.value_view);
        mustView = findViewById(R.id.must_write);
        underLine = findViewById(R.id.under_line);
    }

    /**
     * Puts defStr into the field when text is null or empty, so isEmpty then reports on the
     * default, not on text.
     */
    public MessageEditView setText(String text, String defStr) {
        valueText.setText(text);
        valueText.setVisibility(VISIBLE);
        if (TextUtils.isEmpty(text)) {
            valueText.setText(defStr);
        } else {
            valueText.setText(text);
        }
        return this;
    }

    /**
     * Unlike the two-argument form, leaves the field's visibility as it was.
     */
    public MessageEditView setText(String text) {
        valueText.setText(text);
        return this;
    }

    public MessageEditView setKey(String key) {
        keyText.setText(key);
        return this;
    }

    public MessageEditView setHint(String hint) {
        valueText.setHint(hint);
        return this;
    }

    public MessageEditView setMustWriteVisible(boolean visible) {
        mustView.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public MessageEditView setUnderLineVisible(boolean visible) {
        underLine.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public EditText getValueText() {
        return valueText;
    }

    /**
     * Checks the field's current contents, including anything the user has typed.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(valueText.getText().toString());
    }
}
