/*
 * Every constructor calls initSettings after the superclass constructor. Views built in code get
 * the same JavaScript, DOM storage and encoding settings as views inflated from layouts, with or
 * without a style, before any page is loaded.
 */
package im.dayi.app.android.module.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * 应用内网页使用的 WebView：开启 JavaScript 和 DOM Storage，按 UTF-8 解码。
 */
public class CustomWebView extends WebView {

    public CustomWebView(Context context) {
        super(context);
        initSettings();
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSettings();
    }

    public CustomWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSettings();
    }

    private void initSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
    }
}
