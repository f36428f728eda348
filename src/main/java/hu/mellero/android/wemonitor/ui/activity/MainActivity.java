package hu.mellero.android.wemonitor.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import hu.mellero.android.wemonitor.AppConstants;
import hu.mellero.android.wemonitor.model.ServerEndpoint;
import hu.mellero.android.wemonitor.ui.fragment.LoginFragment;
import hu.mellero.android.wemonitor.ui.fragment.WebViewFragment;
import hu.webeye.android.follower.R;

public class MainActivity extends AppCompatActivity implements LoginFragment.LoginCallback, WebViewFragment.LoginDoneListener {

    // Adds the fragment matching the given tag; unknown tags add nothing.
    private void showFragment(String str, Bundle bundle) {
        String tag = "";
        Fragment fragment = null;
        if (str.equals("LOGIN_FRAGMENT")) {
            fragment = new LoginFragment();
            tag = "LOGIN_FRAGMENT";
        } else if (str.equals("WEB_FRAGMENT")) {
            fragment = new WebViewFragment();
            tag = "WEB_FRAGMENT";
        }

        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // With no bundle the fragment gets no arguments at all, not an empty set.
            if (bundle != null) {
                fragment.setArguments(bundle);
            }
            // replace() removes the fragment already in the container, so no earlier step stays alive beneath.
            transaction.replace(R.id.fragment_container, fragment, tag);
            transaction.commit();
        }

    }

    private void openWebFragment(String str, String str2, String str3, ServerEndpoint serverEndpoint) {
        final Bundle bundle = new Bundle();
        bundle.putString(AppConstants.usernameKey, str);
        bundle.putString(AppConstants.passwordKey, str2);
        bundle.putString(AppConstants.languageKey, str3);
        // ServerEndpoint goes into the arguments as a Serializable, so the web fragment can only
        // read it back while the type stays Serializable.
        bundle.putSerializable(AppConstants.configModeKey, serverEndpoint);
        showFragment("WEB_FRAGMENT", bundle);
    }

    private void showLoginFragment() {
        showFragment("LOGIN_FRAGMENT", null);
    }

    @Override
    public void onLoginComplete() {
        // The web view reports it is done here, and a fresh login fragment takes its place.
        showLoginFragment();
    }

    // Back navigation is disabled while the web view is shown.
    @Override
    public void onBackPressed() {
        // findFragmentById returns the one fragment in the container.
        if (!(getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof WebViewFragment)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        // After a configuration change the fragment manager restores the fragment already shown.
        if (bundle == null) {
            showLoginFragment();
        }
    }

    @Override
    public void onLoginSuccess(String str, String str2, String str3, ServerEndpoint serverEndpoint) {
        openWebFragment(str, str2, str3, serverEndpoint);
    }
}
