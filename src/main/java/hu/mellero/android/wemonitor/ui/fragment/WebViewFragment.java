/*
 * Logs into the endpoint inside a WebView and reports when the page returns to the login URL. The
 * endpoint comes from the fragment arguments in onCreateView. onActivityCreated then URL-encodes
 * the username, password and language arguments and POSTs them to the endpoint's login URL. A
 * WebViewClient uses loginInProgress to tell the post's own load from a later return. On that
 * return it clears cache, history and cookies and notifies the host through LoginDoneListener.
 */
package hu.mellero.android.wemonitor.ui.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hu.mellero.android.wemonitor.AppConstants;
import hu.mellero.android.wemonitor.model.ServerEndpoint;
import hu.webeye.android.follower.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WebViewFragment extends Fragment {

    private WebView webView;
    /**
     * True means the next resource load belongs to the login post and is skipped. The first load
     * after a post sets it false, whatever the URL.
     */
    private boolean loginInProgress = true;
    private ServerEndpoint endpoint;

    /**
     * The host activity must implement this, because onLoadResource casts getActivity() to it.
     */
    public interface LoginDoneListener {
        void onLoginComplete();
    }

    public WebViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first creation there is no saved state, so the flag keeps its initial true.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("BUNDLE_KEY_IS_LOGIN_IN_PROGRESS")) {
                loginInProgress = savedInstanceState.getBoolean("BUNDLE_KEY_IS_LOGIN_IN_PROGRESS", true);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("BUNDLE_KEY_IS_LOGIN_IN_PROGRESS", loginInProgress);
    }

    /**
     * Runs after onCreateView, so webView and endpoint are already set. Without arguments nothing
     * is loaded.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            final String username = args.getString(AppConstants.usernameKey, "");
            final String password = args.getString(AppConstants.passwordKey, "");
            final String language = args.getString(AppConstants.languageKey, "");

            if(endpoint == null) {
                // With no endpoint there is no URL to load, so the host activity is asked to
                // finish.
                Log.e("WEB_FRAGMENT", "URL Config is null!");
                getActivity().finish();
            }

            webView.setWebViewClient(new WebViewClient() {
                // One dialog is shared by the callbacks. It is created on page start when none
                // exists, and dismissed and nulled on page finish or on return to the login URL.
                ProgressDialog progressDialog;
                @Override
                public void onLoadResource(WebView view, String url) {
                    super.onLoadResource(view, url);
                    if (!loginInProgress && url.equals(AppConstants.httpPrefix.concat(endpoint.getHost()))) {
                        view.stopLoading();
                        view.clearCache(true);
                        view.clearHistory();
                        clearCookies(WebViewFragment.this.getActivity().getApplicationContext());
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        // Re-armed so the first load of the next post is skipped again.
                        loginInProgress = true;
                        ((LoginDoneListener)getActivity()).onLoginComplete();
                    } else if (loginInProgress) {
                        loginInProgress = false;
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    try {
                        if(progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    if(progressDialog == null && WebViewFragment.this.getActivity() != null) {

                        progressDialog = new ProgressDialog(WebViewFragment.this.getActivity());
                        progressDialog.setMessage(WebViewFragment.this.getActivity().getApplicationContext().getResources().getString(R.string.loading_progress));
                        progressDialog.show();
                    }
                }
            });

            String url = AppConstants.httpPrefix.concat(endpoint.getHost());
            try {
                // The encoded string is pure ASCII, so getBytes with the platform charset gives
                // the same bytes as UTF-8.
                String postData = "Gr=" + URLEncoder.encode(username, "UTF-8") + "&Pw=" + URLEncoder.encode(password, "UTF-8") + "&Lang=" + URLEncoder.encode(language, "UTF-8") ;
                webView.postUrl(url,postData.getBytes() );
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_web_view, container, false);
        Bundle args = getArguments();
        if (args != null) {
            endpoint = (ServerEndpoint) args.getSerializable(AppConstants.configModeKey);
        }
        initWebView(rootView);
        return rootView;
    }

    /**
     * JavaScript runs in loaded pages, and utf-8 is the fallback encoding for pages that declare
     * none.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView(View view) {
        webView = (WebView) view.findViewById(R.id.wvWebView);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.getSettings().setJavaScriptEnabled(true);
    }

    /**
     * Clears every WebView cookie. API 22 and later remove the cookies and flush them to storage.
     * Older versions wrap the removal in a CookieSyncManager sync, and only that path uses the
     * context.
     */
    public static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            cookieSyncManager.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }
}
