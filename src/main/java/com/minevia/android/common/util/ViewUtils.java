/*
 * Static view helpers built on BaseViewUtils. They add and remove ListView footers, build a
 * configured empty-state footer, create full-screen popup windows and show them as drop-downs, and
 * change view visibility. The footer methods return the view the caller should keep: the new
 * footer after adding and null after a successful removal, so callers assign the result back to
 * their field. Filter popups dismiss through DismissClickListener, which calls back into
 * dismissOnClick.
 */
package com.minevia.android.common.util;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.anchorer.lib.util.BaseViewUtils;
import com.anchorer.lib.util.Logger;

import im.dayi.app.android.R;

public class ViewUtils extends BaseViewUtils {

    // 给listview 添加footerView
    public static View addFooterView(Context context, ListView listview,
                                     View footerview, int layoutId) {
        // A footer is inflated and added only when the passed view is null, so passing the kept
        // reference back makes a repeat call add nothing.
        if (footerview == null) {
            footerview = LayoutInflater.from(context).inflate(layoutId, null);
            listview.addFooterView(footerview);
        }

        return footerview;
    }

    // 从listview中移除footerView
    public static View removeFooterView(ListView listview, View footerView) {
        if (footerView != null) {
            try {
                listview.removeFooterView(footerView);
                // If removeFooterView throws, the exception is swallowed and the original view is
                // returned, so the caller still holds it.
                footerView = null;
            } catch (Exception ignored) {
            }
        }
        return footerView;
    }

    //为listview添加自定义的空白布局
    public static View addEmptyFooterView(Context context, ListView listview,
                                          View footerview, int layoutId, int layoutId1, int emptyHeight,
                                          int idIcon, int iconId, int idContent, String contentStr) {
        // layoutId1 must name a RelativeLayout inside the inflated layout whose params are
        // RelativeLayout.LayoutParams, or the casts fail. emptyHeight is in pixels. An iconId of
        // -1 leaves the layout's own icon, and an empty contentStr leaves its own text.
        if (footerview == null) {
            footerview = LayoutInflater.from(context).inflate(layoutId, null);

            //获取到layoutId1标识的布局，用于设置该布局的参数
            RelativeLayout layout = (RelativeLayout) footerview
                    .findViewById(layoutId1);
            //获取到布局的参数
            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) layout
                    .getLayoutParams();
            //设置参数，这里设置的是高度
            lParams.height = emptyHeight;
            //重置layout的参数
            layout.setLayoutParams(lParams);

            //设置空白view中的图标
            if (iconId != -1) {
                ((ImageView) footerview.findViewById(idIcon))
                        .setImageResource(iconId);
            }
            //设置空白view中的文字
            if (!TextUtils.isEmpty(contentStr)) {
                ((TextView) footerview.findViewById(idContent))
                        .setText(contentStr);
            }

            listview.addFooterView(footerview);
        }
        return footerview;
    }

    // 移除自定义的空白布局
    public static View removeEmptyFooterView(ListView listView,
                                             View emptyViewLayout) {
        if (emptyViewLayout != null) {
            // This method has no try block, unlike removeFooterView, so an exception from the
            // ListView propagates to the caller.
            listView.removeFooterView(emptyViewLayout);
            emptyViewLayout = null;
        }
        return emptyViewLayout;
    }

    /**
     * 自定义筛选的弹出框
     */
    public static PopupWindow createCustomFilterPopupWindow(Context context,
                                                            BaseAdapter adapter,
                                                            PopupWindow.OnDismissListener listener) {
        View popupView = LayoutInflater.from(context).inflate(
                R.layout.question_popup, null);
        // The popup is full-screen and focusable. The empty BitmapDrawable background set below,
        // together with outside-touchable, lets outside touches dismiss it.
        PopupWindow questionPopupWindow = new PopupWindow(popupView,
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                true);
        questionPopupWindow.setOutsideTouchable(true);
        questionPopupWindow.setFocusable(true);
        questionPopupWindow.setAnimationStyle(R.style.PopupAnimation);
        questionPopupWindow.setBackgroundDrawable(new BitmapDrawable());
        questionPopupWindow.setOnDismissListener(listener);
        RelativeLayout questionPopupParent = (RelativeLayout) popupView
                .findViewById(R.id.question_popup_parent);
        // Tapping the parent layout dismisses the popup. The adapter supplies the list rows.
        questionPopupParent.setOnClickListener(DismissClickListener.newListener(questionPopupWindow));
        ((ListView) popupView.findViewById(R.id.question_popup_list))
                .setAdapter(adapter);
        return questionPopupWindow;
    }

    /**
     * v is ignored, and dismissal goes through the inherited dismissPopupWindow.
     */
    static void dismissOnClick(PopupWindow pw, View v) {
        dismissPopupWindow(pw);
    }

    // 显示弹出框
    public static void showPopupWindowAsDropdown(PopupWindow popup,
                                                 View anchor, int xOff, int yOff) {
        // A null popup or anchor is skipped. Exceptions from showAsDropDown are logged and not
        // rethrown.
        if (popup != null && anchor != null) {
            try {
                popup.showAsDropDown(anchor, xOff, yOff);
            } catch (Exception e) {
                Logger.e("DYJ", "ViewUtils -- Show PopupWindow As Dropdown Exception", e);
            }
        }
    }

    /**
     * 创建弹出框popupWindow
     *
     * @return popupWindow对象
     */
    public static PopupWindow createPopupWindow(View view) {
        // 创建一个ProPupwindow的对象
        PopupWindow popup = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, false);
        // This uses the same dismissal setup as the filter popup, but with a fade animation style
        // and no dismiss listener.
        popup.setBackgroundDrawable(new BitmapDrawable());
        // 设置允许在外点击消失
        popup.setOutsideTouchable(true);
        // 使其聚焦
        popup.setFocusable(true);
        popup.setAnimationStyle(R.style.pop_style_fade);
        return popup;
    }

    public static void setEmptyViewText(View empty, String textForEmptyView) {

        if (empty != null) {
            // The empty view is made visible before its text is set. It must contain a TextView
            // with the id title.
            empty.setVisibility(View.VISIBLE);
            TextView emptyText = (TextView) empty
                    .findViewById(R.id.title);
            emptyText.setText(textForEmptyView);
        }

    }

    public static void hideView(View view) {
        if (view != null) {
            // GONE also frees the view's layout space, unlike INVISIBLE.
            view.setVisibility(View.GONE);
        }
    }
}
