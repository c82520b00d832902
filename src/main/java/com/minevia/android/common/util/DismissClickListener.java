/*
 * Click listener bound to one PopupWindow. Instances come only from newListener, and each click
 * dismisses that window through ViewUtils.dismissOnClick, which ignores the clicked view.
 */
package com.minevia.android.common.util;

import android.view.View;
import android.widget.PopupWindow;

final class DismissClickListener implements View.OnClickListener {
    private final PopupWindow window;

    private DismissClickListener(PopupWindow mWindow) {
        this.window = mWindow;

    }

    private static View.OnClickListener create(PopupWindow window) {
        return new DismissClickListener(window);
    }

    public static View.OnClickListener newListener(PopupWindow window) {
        return create(window);
    }

    @Override
    public void onClick(View v) {
        ViewUtils.dismissOnClick(window, v);
    }
}
