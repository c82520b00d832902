/*
 * Shows a server web page inside a CustomWebView, with a back button that steps back through the
 * web view's history. onCreateView finds the views and registers the click listener.
 * onActivityCreated attaches the custom client and loads the URL built by BaseApi.generateWebUrl.
 * After each page load the client shows the back button only when there is history to return to.
 */
package im.dayi.app.android.module.question;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.anchorer.lib.util.Logger;

import im.dayi.app.android.R;
import im.dayi.app.android.manager.webapi.BaseApi;
import im.dayi.app.android.module.web.CustomWebView;
import im.dayi.app.android.module.web.CustomWebViewClient;

public class O2OPageFragment extends SherlockFragment implements View.OnClickListener {

    private ImageView mBackView;

    private CustomWebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_o2o, null);

        mWebView = (CustomWebView) view.findViewById(R.id.main_o2o_webview);
        mBackView = (ImageView) view.findViewById(R.id.main_o2o_back);

        mBackView.setOnClickListener(this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mWebView.setWebViewClient(new O2oWebViewClient(getActivity()));

        String webRequestUrl = BaseApi.generateWebUrl("http://t.tutor-app.example/o2o/online/teacher/app_list/");
        mWebView.loadUrl(webRequestUrl);
    }


    @Override
    public void onClick(View v) {
        // The button moves only within the web view's own history, and with no history a click
        // does nothing.
        if (v == mBackView) {
            if (mWebView.canGoBack())
                mWebView.goBack();
        }
    }


    class O2oWebViewClient extends CustomWebViewClient {

        public O2oWebViewClient(Activity activity) {
            super(activity);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.d("DYJ", "O2O Page Finished: " + url);

            // Checked again on every finished load, so the button appears after following a link
            // and hides once back at the first page.
            mBackView.setVisibility(mWebView.canGoBack() ? View.VISIBLE : View.GONE);
            super.onPageFinished(view, url);
        }
    }
}
