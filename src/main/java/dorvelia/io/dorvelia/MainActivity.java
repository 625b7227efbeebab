/*
 * Shows a single WebView that loads RootManager's client endpoint and passes every download the
 * page starts to RootService. Before each download, the cookie the WebView holds for that URL is
 * stored in RootManager, so the request can send it.
 */
package dorvelia.io.dorvelia;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;

import dorvelia.io.dorvelia.adaptor.RetrofitFactory;
import dorvelia.io.dorvelia.base.RootManager;
import dorvelia.io.dorvelia.services.RootService;

/**
 * The app's one screen: a WebView whose downloads go through RootService
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView mWebView = new WebView(this);
        mWebView.setWebViewClient(new MyWebViewClient());
        // The listener is set before loadUrl, so downloads started by the first page are also
        // caught.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // The page's session cookie is the key that the download sends.
                RootManager.getInstance().from(CookieManager.getInstance().getCookie(url));
                // A new RootService is built for each download. For example, Content-Disposition
                // attachment; filename="page.txt" makes the guessed name page.txt.
                new RootService(new RetrofitFactory()).fileDownload(url,
                        URLUtil.guessFileName(url, contentDisposition, mimetype), MainActivity.this, mimetype);
            }
        });
        mWebView.loadUrl(RootManager.getInstance().getClientEndpoint());
        setContentView(mWebView);
    }
}
