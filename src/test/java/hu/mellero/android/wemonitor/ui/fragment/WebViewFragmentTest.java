/*
 * Tests WebViewFragment by calling MainActivity.onLoginSuccess directly with FirstServerEndpoint,
 * as LoginFragment's success path does. A custom shadow records postUrl and stopLoading. The tests
 * then call the captured WebViewClient's callbacks by hand to simulate page loads. They check the
 * posted form, logout when the login URL comes back, back-button handling, survival across
 * recreation and the loading dialog.
 */
package hu.mellero.android.wemonitor.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hu.mellero.android.wemonitor.AppConstants;
import hu.mellero.android.wemonitor.model.FirstServerEndpoint;
import hu.mellero.android.wemonitor.ui.activity.MainActivity;
import hu.webeye.android.follower.R;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

// The web view's jobs, after MainActivity hands it the login result as LoginFragment does.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebViewFragmentTest.PostingWebView.class)
public class WebViewFragmentTest {

    // Robolectric's WebView records loadUrl but not postUrl or stopLoading.
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Read by the tests through shadow() after the fragment has acted.
         */
        String postedUrl;
        byte[] postedData;
        boolean stopped;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = data;
        }

        @Implementation
        protected void stopLoading() {
            stopped = true;
        }
    }

    /**
     * Hard-codes the same prefix that openWebView assigns, so the two must stay in step.
     */
    private final String loginUrl = "http://localhost/" + new FirstServerEndpoint().getHost();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void openWebView() {
        AppConstants.httpPrefix = "http://localhost/";
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Idling applies the fragment transaction, so wvWebView exists before it is looked up.
        activity.onLoginSuccess("user name", "p&ss", "hu", new FirstServerEndpoint());
        shadowOf(Looper.getMainLooper()).idle();
        webView = activity.findViewById(R.id.wvWebView);
        // Kept so the tests can invoke navigation callbacks directly, as a real page load would.
        client = shadowOf(webView).getWebViewClient();
    }

    private PostingWebView shadow() {
        return Shadow.extract(webView);
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void postsCredentialsToTheEndpoint() {
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("utf-8", webView.getSettings().getDefaultTextEncodingName());
        assertEquals(loginUrl, shadow().postedUrl);
        // The fields come in the order Gr, Pw, Lang. The space is form-encoded as + and the & as
        // %26.
        assertEquals("Gr=user+name&Pw=p%26ss&Lang=hu", new String(shadow().postedData, StandardCharsets.UTF_8));
    }

    @Test
    public void loginUrlLoadedAgainLogsOut() {
        // Seeds a cookie so that the logout below can be shown to clear cookies for the login URL.
        CookieManager.getInstance().setCookie(loginUrl, "session=1");
        // The first hit on the login URL and a later page load must leave the web view in place.
        // Only the next hit on the login URL logs out.
        client.onLoadResource(webView, loginUrl);
        client.onLoadResource(webView, "http://localhost/Monitor/Home");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof WebViewFragment);
        assertFalse(shadow().stopped);

        client.onLoadResource(webView, loginUrl);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadow().stopped);
        assertTrue(shadow().wasClearCacheCalled());
        assertTrue(shadow().wasClearHistoryCalled());
        assertNull(CookieManager.getInstance().getCookie(loginUrl));
        assertTrue(shown() instanceof LoginFragment);
        // The tagged fragment is gone, not merely hidden.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("WEB_FRAGMENT"));
    }

    @Test
    public void backDoesNothingOnWebViewAndFinishesOnLogin() {
        // Back is swallowed while the web view is shown.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(shown() instanceof WebViewFragment);

        // After onLoginComplete, and the idle that runs what it posts, back is expected to finish
        // the activity.
        activity.onLoginComplete();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsTheWebView() {
        // Recreation simulates a configuration change. The restored screen must still be the web
        // view, not a fresh login form.
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof WebViewFragment);
    }

    @Test
    public void pageLoadShowsProgressUntilFinished() {
        // Starting a page shows a ProgressDialog at once, and finishing the page dismisses that
        // same dialog instance.
        client.onPageStarted(webView, loginUrl, null);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.loading_progress), shadowOf(dialog).getMessage().toString());
        client.onPageFinished(webView, loginUrl);
        assertFalse(dialog.isShowing());
    }
}
