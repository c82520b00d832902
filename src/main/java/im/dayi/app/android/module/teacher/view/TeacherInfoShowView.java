/*
 * Read-only info row that inflates a layout with a key label, a value label, a must-write marker,
 * an underline and a right arrow, each set through chained setters. The value label's visibility
 * follows its text: the one-argument setText hides it when the text is empty, and the two-argument
 * form shows a default instead. makeValueTextToTabStyle restyles the value as a tag.
 */
package im.dayi.app.android.module.teacher.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.dayi.app.android.R;

public class TeacherInfoShowView extends LinearLayout {
    private TextView keyText;
    private TextView valueText;
    private View mustView, underLine, rightArrow;

    public TeacherInfoShowView(Context context) {
        this(context, null);
    }

    public TeacherInfoShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.user_info_show_layout, this, true);
        keyText = (TextView)findViewById(R.id.teacher_info_key);
        valueText = (TextView)findViewById(R.id.teacher_info_value);
        mustView = findViewById(R.id.teacher_info_flag_must);
        underLine = findViewById(R.id.teacher_info_under_line);
        rightArrow = findViewById(R.id.teacher_info_icon_right);
    }

    /**
     * Always shows the value; when text is null or empty the label shows defStr instead.
     */
    public TeacherInfoShowView setText(String text, String defStr) {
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
     * Hides the value label for null or empty text and shows it again for any other text.
     */
    public TeacherInfoShowView setText(String text) {
        valueText.setText(text);
        if (!TextUtils.isEmpty(text)) {
            valueText.setVisibility(VISIBLE);
        } else {
            valueText.setVisibility(GONE);
        }
        return this;
    }

    public TeacherInfoShowView setKey(String key) {
        keyText.setText(key);
        return this;
    }

    public TeacherInfoShowView setHint(String hint) {
        valueText.setHint(hint);
        return this;
    }

    public TeacherInfoShowView setMustWriteVisible(boolean visible) {
        mustView.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public TeacherInfoShowView setUnderLineVisible(boolean visible) {
        underLine.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public TeacherInfoShowView setRightArrowVisible(boolean visible) {
        rightArrow.setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * Hides the value only if it is empty at the time of the call, so call it after setting the
     * text; a later setText with text shows it again in the new style. setTextSize(15) is read as
     * sp.
     */
    public void makeValueTextToTabStyle() {
        valueText.setTextColor(Color.WHITE);
        valueText.setTextSize(15);
        valueText.setBackgroundResource(R.drawable.shape_gyan_background);
        if(TextUtils.isEmpty(valueText.getText().toString())){
            valueText.setVisibility(GONE);
        }
    }

    public TextView getValueText() {
        return valueText;
    }

    /**
     * Reads the label's current text, so a defStr shown by setText(text, defStr) counts as not
     * empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(valueText.getText().toString());
    }
}
