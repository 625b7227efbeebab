/*
 * Robolectric tests that run MainActivity's WebView and RootService against a local MockWebServer.
 * They check the request's method and Cookie header, the file saved under a shadowed Downloads
 * folder, the notification, the intent that opens the file, and the toasts shown on failure.
 * Downloads finish asynchronously, so each test polls while idling the main looper, where
 * RetrofitFactory posts Retrofit's callbacks.
 */
package dorvelia.io.dorvelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import dorvelia.io.dorvelia.adaptor.RetrofitFactory;
import dorvelia.io.dorvelia.base.RootManager;
import dorvelia.io.dorvelia.services.RootService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // One folder for every test: FileProvider caches its roots per authority in a static map.
    private static final File STORAGE = new File("target/storage").getAbsoluteFile();
    /**
     * The tests expect saved files here, under the public directory that setUp points at STORAGE.
     */
    private static final File DOWNLOADS = new File(STORAGE, "Download");
    /**
     * Every kind of failed download is expected to show this same toast: HTTP error, bad name, cut
     * body or server down.
     */
    private static final String FAILED = "Failed to download Content! Please try again";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new instance for each test, so every test gets a fresh server, started in
     * setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // A device's layout: Downloads lies under external storage, which FileProvider serves.
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(STORAGE.toPath());
        // Port 0 picks a free port, and server.url then builds URLs that use it.
        server.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Polls at most 500 times with a 10 ms sleep, which is roughly five seconds. Each round runs
     * the callbacks posted to the main looper. If the condition never holds, the final assertTrue
     * fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Waits until either a toast appears (a failure) or an activity is started (the file was
     * opened). Callers reset ShadowToast first, so a toast from an earlier case does not end the
     * wait too early.
     */
    private void download(String name) throws Exception {
        new RootService(new RetrofitFactory()).fileDownload(server.url("/f").toString(), name, app, "text/plain");
        await(() -> ShadowToast.getLatestToast() != null || shadowOf(app).peekNextStartedActivity() != null);
    }

    @Test
    public void startShowsTheEndpointInAWebViewWithItsClient() {
        WebView webView = (WebView) shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get())
                .getContentView();
        assertTrue(shadowOf(webView).getWebViewClient() instanceof MyWebViewClient);
        assertEquals(RootManager.getInstance().getClientEndpoint(), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linkLoadsInTheSameWebView() {
        WebView webView = new WebView(app);
        assertTrue(new MyWebViewClient().shouldOverrideUrlLoading(webView, "https://service.example/next"));
        assertEquals("https://service.example/next", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageDownloadSendsTheCookieAndSavesTheGuessedName() throws Exception {
        server.enqueue(new MockResponse().setBody("page"));
        String url = server.url("/files/report").toString();
        // The cookie is set for this exact URL because the listener reads it back with
        // getCookie(url).
        CookieManager.getInstance().setCookie(url, "sid=42");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf((WebView) shadowOf(activity).getContentView()).getDownloadListener()
                .onDownloadStart(url, "agent", "attachment; filename=\"page.txt\"", "text/plain", 4);
        // takeRequest returns null after five seconds without a request, and getHeader then fails
        // the test.
        assertEquals("sid=42", server.takeRequest(5, TimeUnit.SECONDS).getHeader("Cookie"));
        // The test waits for the opened file as well as for the file to exist, so the content is
        // read only after the whole success path has run.
        await(() -> new File(DOWNLOADS, "page.txt").exists() && shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("page", read(new File(DOWNLOADS, "page.txt")));
    }

    @Test
    public void downloadSavesNotifiesAndOpensTheFile() throws Exception {
        DOWNLOADS.mkdirs();
        // A file that already exists proves that the download overwrites it rather than appending
        // or choosing a new name.
        Files.write(new File(DOWNLOADS, "a.txt").toPath(), "old content".getBytes("UTF-8"));
        server.enqueue(new MockResponse().setBody("new"));
        // The cookie is set directly, without the WebView listener, and must reach the request
        // unchanged.
        RootManager.getInstance().from("key=1");
        download("a.txt");

        RecordedRequest request = server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("key=1", request.getHeader("Cookie"));
        assertEquals("new", read(new File(DOWNLOADS, "a.txt")));

        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(0);
        assertEquals("Download a.txt", shadowOf(notification).getContentTitle());
        assertEquals("Download complete", shadowOf(notification).getContentText());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The URI comes from the provider authority, so the file is shared through a content URI
        // rather than a file path.
        assertTrue(intent.getData().toString().startsWith("content://dorvelia.io.dorvelia.provider/"));
        assertEquals("text/plain", intent.getType());
        // Exact equality means that no flags other than these two are set.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void failuresToastAndWriteNothing() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        download("missing.txt");
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertFalse(new File(DOWNLOADS, "missing.txt").exists());

        ShadowToast.reset();
        server.enqueue(new MockResponse().setBody("escape"));
        // Resolved against Downloads, "../x" would land at STORAGE/x, outside the folder, so it
        // must fail and leave nothing there.
        download("../x");
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertFalse(new File(STORAGE, "x").exists());

        ShadowToast.reset();
        // The connection drops partway through the body, so the download must fail and no file may
        // be opened.
        server.enqueue(new MockResponse().setBody("cut short").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        download("cut.txt");
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedActivity());

        ShadowToast.reset();
        // With activity checking on, startActivity throws when nothing can handle the intent,
        // which leads to the "unable to open" toast.
        shadowOf(app).checkActivities(true);
        server.enqueue(new MockResponse().setBody("data"));
        download("b.bin");
        assertEquals("Unable to open File! Please Go to Download folder to view", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // With the server stopped, the connection is refused, and the generic failure toast is
        // expected.
        server.shutdown();
        download("c.txt");
        assertEquals(FAILED, ShadowToast.getTextOfLatestToast());
    }
}
