package im.dayi.app.android.module.teacher.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The labelled row of the older profile screen (TeacherMessageActivity). It is the same row as
 * TeacherInfoShowView: key, value or hint, must-fill flag, under line and right arrow.
 */
public class MessageShowView extends TeacherInfoShowView {

    public MessageShowView(Context context) {
        super(context);
    }

    public MessageShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
