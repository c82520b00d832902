/*
 * Shows a web page in a WebView, taking the URL and an optional title from intent extras and
 * loading a URL derived from the raw one by BaseApi.generateWebUrl. Each navigation goes through
 * resolveUri. App scheme links either start a share or are handed to SchemeActivity, and any other
 * link loads in the same WebView. After every page finishes, the body HTML is passed to
 * window.PARSEHTML.parseHtml. Each instance registers with the shared WebActivityManager on create
 * and unregisters on destroy, so JavaScript can be sent to a chosen page in the stack.
 */
package im.dayi.app.android.module.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.anchorer.lib.util.Logger;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMediaObject;
import com.minevia.android.common.share.SocialUtils;

import im.dayi.app.android.R;
import im.dayi.app.android.base.BaseSocialActivity;
import im.dayi.app.android.manager.webapi.BaseApi;
import im.dayi.app.android.model.ShareModel;
import im.dayi.app.android.module.general.scheme.SchemeActivity;
import im.dayi.app.android.module.general.scheme.SchemeHelper;
import im.dayi.app.library.view.CustomProgressDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 内置网页
 */
public class WebActivity extends BaseSocialActivity {

    // 显示标题，为空时使用默认标题
    public static final String FIELD_TITLE = "title";
    // 要跳转的url地址
    public static final String FIELD_URL = "url";

    // JS回调方法
    public static final String JS_INTERFACE_NAME_HTML = "PARSEHTML";

    /**
     * Shared registry instance, assigned in initViewAndData rather than at construction.
     */
    private WebActivityManager mActivityManager;

    protected WebView mWebView;
    /**
     * mUrl is the generated URL actually loaded, while mOriginalUrl keeps the raw extra so a
     * refresh can derive mUrl again.
     */
    protected String mUrl;
    protected String mOriginalUrl;
    protected String mTitle;
    // 分享平台常量
    private final String SHARE_TYPE_WX = "ShareWXFriend";
    private final String SHARE_TYPE_WX_CIRCLE = "ShareWXTimeline";
    private final String SHARE_TYPE_SINA = "ShareSina";
    private final String SHARE_TYPE_QQ = "ShareQQ";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.public_activity_webview);

        // Must run before addToList, because initViewAndData is what assigns mActivityManager;
        // reversing the order would dereference a null field.
        initViewAndData();

        mActivityManager.addToList(this);
    }

    @SuppressLint("AddJavascriptInterface")
    protected void initViewAndData() {
        mWebView = (WebView) findViewById(R.id.public_activity_webview);
        mActivityManager = WebActivityManager.getInstance();

        mOriginalUrl = getIntent().getStringExtra(WebActivity.FIELD_URL);
        mUrl = BaseApi.generateWebUrl(mOriginalUrl);
        mTitle = getIntent().getStringExtra(WebActivity.FIELD_TITLE);

        // 动态设置标题
        setAbTitle(TextUtils.isEmpty(mTitle) ? "答疑君老师" : mTitle);

        // 可配置 WebView
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        // 设置 WebView 拦截重定向。
        mWebView.setWebViewClient(mWebViewClient);
        // 设置 WebView 加载的 WebChromeClient
        mWebView.setWebChromeClient(new MyWebChromeClient());
        // 支持文件下载
        mWebView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        });

        Logger.d("DYJ", "WebAct Url: " + mUrl);
        mWebView.loadUrl(mUrl);
    }

    /**
     * WebViewClient主要帮助WebView处理各种通知、请求事件
     */
    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d("DYJ", "shouldOverrideUrlLoading: " + url);
            // Returning true stops the WebView from loading the URL itself, so resolveUri alone
            // decides; ordinary links come back through its view.loadUrl call.
            resolveUri(view, url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every finished page, including pages reached through resolveUri, and
            // passes the first body element's innerHTML to the page-side PARSEHTML object.
            mWebView.loadUrl("javascript:window.PARSEHTML.parseHtml(document.getElementsByTagName('body')[0].innerHTML);");
        }
    };

    /**
     * WebChromeClient主要辅助WebView处理Javascript的对话框、网站图标、网站标题等等
     */
    class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Intermediate progress is ignored; the shared progress dialog is closed only at full
            // load.
            if (newProgress == 100) {
                CustomProgressDialog.hideProgressDialog();
            }
        }
    }

    /**
     * A null or empty URL is ignored. Scheme links are never loaded as pages, and everything else
     * is loaded in the given view.
     */
    final void resolveUri(WebView view, String url) {
        if (!TextUtils.isEmpty(url)) {
            if (SchemeHelper.isAvailableScheme(url)) {
                String schemeUrl = url; // SchemeActivity decodes the link itself
                try {
                    // The decoded copy is used for share detection, JSON extraction and callback
                    // lookup; for example "%7B" becomes "{". If decoding throws, the still-encoded
                    // URL is used for those checks.
                    url = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.e("DYJ", "WebActivity resolveUri UnsupportedEncodingException", e);
                }
                if (SchemeHelper.isShareScheme(url)) {
                    startShare(SchemeHelper.getJsonData(url));
                } else {
                    SchemeActivity.loadScheme(this, schemeUrl);
                }
                // The callback runs in either branch, right after the share or scheme hand-off
                // starts, and is evaluated as JavaScript in this page.
                String callbackMethod = SchemeHelper.getCallbackMethod(url);
                if (!TextUtils.isEmpty(callbackMethod)) {
                    mWebView.loadUrl("javascript:" + callbackMethod);
                }
            } else {
                view.loadUrl(url);
            }
        }
    }

    /**
     * Requires the scheme JSON to hold a "Param" object; without one the user sees an error toast
     * and nothing is shared.
     */
    private void startShare(JSONObject jsonObject) {
        JSONObject shareJson = jsonObject.getJSONObject("Param");
        if (shareJson == null) {
            Logger.e("DYJ", "Share Data Can Not Be Null.");
            Toast.makeText(this, "分享出错，请稍后再试...", Toast.LENGTH_SHORT).show();
            return;
        }
        String platform = shareJson.getString("Type");
        // getBooleanValue yields false when "Single" is absent, so a missing flag opens the
        // multi-platform panel.
        boolean isSinglePlatform = shareJson.getBooleanValue("Single");

        // 拿到分享数据
        ShareModel shareModel = generateShareModel(shareJson);

        // Creates the inherited share service on first use so the calls below have an instance.
        initSocialComponent();
        // 可统一设置分享内容
        mSocialService.setShareContent(shareModel.getContent());
        // 判断是否是单个平台
        if (isSinglePlatform) {
            // 设定分享平台
            SHARE_MEDIA sharePlatform = null;
            switch (platform) {
                case SHARE_TYPE_WX:
                    sharePlatform = SHARE_MEDIA.WEIXIN;
                    break;
                case SHARE_TYPE_WX_CIRCLE:
                    sharePlatform = SHARE_MEDIA.WEIXIN_CIRCLE;
                    break;
                case SHARE_TYPE_SINA:
                    sharePlatform = SHARE_MEDIA.SINA;
                    // 新浪微博的分享特殊处理，需要加上链接
                    shareModel.setContent(shareModel.getContent() + " " + shareModel.getTargetUrl());
                    break;
                case SHARE_TYPE_QQ:
                    sharePlatform = SHARE_MEDIA.QQ;
                    break;
            }
            // 判断是否有设定平台
            if (sharePlatform == null) {
                // An unrecognised Type ends here with only a log entry and no message to the user.
                Logger.e("DYJ", "Share Platform can not be null.");
                return;
            }

            // For Sina the target URL was appended to the model after setShareContent had already
            // taken the plain text, so only this media object is built from the linked text; e.g.
            // Text "Hi" and url "u" give "Hi u".
            UMediaObject shareObject = SocialUtils.generateShareMedia(sharePlatform, this, shareModel);

            // 设定分享内容
            mSocialService.setShareMedia(shareObject);

            mSocialService.postShare(this, sharePlatform, new SocializeListeners.SnsPostListener() {
                @Override
                public void onStart() {
                }

                @Override
                public void onComplete(SHARE_MEDIA media, int stCode, SocializeEntity variousInfo) {
                    Logger.d("DYJ", "Share Result: " + stCode);
                    // A status code of 200 counts as success; any other code shows the failure
                    // toast.
                    if (stCode == 200) {
                        Toast.makeText(WebActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(WebActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            // 设定图片
            UMImage shareImage = SocialUtils.generateUMImage(this, shareModel);
            mSocialService.setShareImage(shareImage);
            // In the multi-platform branch the "Type" value is not used; the panel always offers
            // these four platforms.
            mSocialService.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.QQ);
            mSocialService.openShare(this, false);
        }
    }

    /**
     * The service is created once and then reused by later shares from this activity.
     */
    protected void initSocialComponent() {
        if (mSocialService == null) {
            mSocialService = SocialUtils.createSocialComponent(this);
        }
    }

    /**
     * 依据传入的 json 数据解析出 ShareModel。
     *
     * @param jsonObject 需要解析的 jsonObject
     * @return 返回解析出的 ShareModel。
     */
    private ShareModel generateShareModel(JSONObject jsonObject) {
        // The JSON keys are case sensitive: "url" is lower-case while the others are capitalised.
        // A missing key leaves that field null.
        ShareModel shareModel = new ShareModel();
        String title = jsonObject.getString("Title");
        String content = jsonObject.getString("Text");
        String targetUrl = jsonObject.getString("url");
        String imageUrl = jsonObject.getString("Image");
        Logger.d("DYJ", "WebActivity shareModel: " + title + ", " + content + ", " + targetUrl + ", " + imageUrl);
        shareModel.setTitle(title);
        shareModel.setContent(content);
        shareModel.setTargetUrl(targetUrl);
        shareModel.setImageUrl(imageUrl);
        return shareModel;
    }

    /**
     * 供子类集成：重新加载新的Url
     *
     * @param url uri
     */
    public void loadUrl(String url) {
        // The guard covers calls made before initViewAndData assigns the view. WebActivityManager
        // uses this method to run "javascript:" strings.
        if (mWebView != null) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * 供外部调用，跳转到WebActivity页面
     *
     * @param activity from
     * @param title    显示标题,不显示传空
     * @param url      要跳转的url
     */
    public static void gotoWebActivity(Activity activity, String title, String url) {
        // A null caller does nothing. A null or empty title makes the page use its default title.
        if (activity != null) {
            Intent intent = new Intent(activity, WebActivity.class);
            intent.putExtra(WebActivity.FIELD_TITLE, title);
            intent.putExtra(WebActivity.FIELD_URL, url);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering keeps the manager's list limited to live activities, so the level offsets
        // it computes stay correct.
        mActivityManager.removeFromList(this);
    }

    /**
     * On any broadcast it receives, it runs generateWebUrl on the raw URL again and reloads the
     * page.
     */
    class RefreshPageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            mUrl = BaseApi.generateWebUrl(mOriginalUrl);
            mWebView.loadUrl(mUrl);
        }
    }
}
