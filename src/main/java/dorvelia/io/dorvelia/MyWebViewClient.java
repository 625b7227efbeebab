/*
 * Loads each navigated URL back into the same WebView and returns true, so the default URL
 * handling is skipped.
 */
package dorvelia.io.dorvelia;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web View Client
 */
class MyWebViewClient extends WebViewClient {

    /**
     * Override Url loading
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }
}
