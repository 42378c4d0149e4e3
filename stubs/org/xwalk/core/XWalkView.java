// Stand-in for Crosswalk's XWalkView (org.xwalk.core is not served here): only the members this app
// calls, built on android.webkit.WebView, which does the work.
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class XWalkView extends WebView {

    public XWalkView(Context context, Activity activity) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }

    /** Loads the URL; a javascript: URL runs in the current page. */
    public void load(String url, String content) {
        if (url.startsWith("javascript:")) {
            evaluateJavascript(url.substring("javascript:".length()), null);
        } else {
            loadUrl(url);
        }
    }

    public void setUserAgentString(String userAgent) {
        getSettings().setUserAgentString(userAgent);
    }

    /** The view's link decisions go to the resource client. */
    public void setResourceClient(final XWalkResourceClient client) {
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return client.shouldOverrideUrlLoading(XWalkView.this, url);
            }
        });
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return new XWalkNavigationHistory(this);
    }

    /** Called when the view is hidden: pauses the page's timers. */
    public void onHide() {
        pauseTimers();
    }

    public void onDestroy() {
        destroy();
    }
}
