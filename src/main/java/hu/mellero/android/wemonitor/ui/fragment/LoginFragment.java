/*
 * Runs the login screen. It fills the form from SettingsStore or the device locale, checks the
 * input and POSTs it through Volley to the endpoint MonitorFactory picks from the username. A
 * response that lacks the endpoint's quoted login path counts as success. The remember checkbox
 * then decides whether the values are saved or cleared, and the host activity receives the
 * credentials, language code and endpoint through LoginCallback. bindViews must run before
 * initLanguages, because initLanguages writes into the bound views.
 */
package hu.mellero.android.wemonitor.ui.fragment;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import hu.mellero.android.wemonitor.AppConstants;
import hu.mellero.android.wemonitor.core.MonitorFactory;
import hu.mellero.android.wemonitor.core.SettingsStore;
import hu.mellero.android.wemonitor.model.Language;
import hu.mellero.android.wemonitor.model.ServerEndpoint;
import hu.mellero.android.wemonitor.ui.dialog.ErrorDialog;
import hu.webeye.android.follower.R;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LoginFragment extends Fragment {

    private EditText usernameInput;
    private EditText passwordInput;
    private Spinner languageSpinner;
    private CheckBox rememberCheckBox;
    private TextView errorView;

    private MonitorFactory monitorFactory = new MonitorFactory();

    /**
     * The host activity must implement this. The success path casts getActivity() to it, so any
     * other activity fails with ClassCastException.
     */
    public interface LoginCallback {
        void onLoginSuccess(String username, String password, String languageCode, ServerEndpoint serverEndpoint);
    }

    public LoginFragment() {
    }

    public static Locale localeLegacy(Configuration config) {
        return config.locale;
    }

    /**
     * Available from API 24 only. The first entry of the locale list is the user's top preference.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static Locale localeFromList(Configuration config) {
        return config.getLocales().get(0);
    }

    /**
     * Builds the fixed language list. If the spinner exists, it selects either the remembered
     * entry or the one matching the device language. The remembered language is stored as a list
     * position, so reordering or inserting entries changes which language a saved index means.
     */
    private void initLanguages ()  {
        List<Language> languages = new ArrayList<>();
        languages.add(new Language("bg", "\u0431\u044A\u043B\u0433\u0430\u0440\u0441\u043A\u0438"));
        languages.add(new Language("cs", "\u010Ce\u0161tina"));
        languages.add(new Language("de", "Deutsch"));
        languages.add(new Language("en", "English"));
        languages.add(new Language("hr", "Hrvatski"));
        languages.add(new Language("hu", "Magyar"));
        languages.add(new Language("pl", "Polski"));
        languages.add(new Language("pt", "Portugu\u00E9s"));
        languages.add(new Language("ro", "Rom\u00E2n\u0103"));
        languages.add(new Language("sk", "Sloven\u010Dina"));

        // Without a spinner nothing is prefilled, not even the username and password.
        if(languageSpinner != null) {
            ArrayAdapter<Language> adapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item, languages);
            languageSpinner.setAdapter(adapter);

            String storedUsername = SettingsStore.getInstance(getActivity().getApplicationContext()).getUsername();
            String storedPassword = SettingsStore.getInstance(getActivity().getApplicationContext()).getPassword();
            int storedLanguage = SettingsStore.getInstance(getActivity().getApplicationContext()).getLanguage();
            // Any empty value or a negative language counts as not remembered. An unchecked
            // remember box saves exactly "", "" and -1, which always lands here.
            if(storedUsername == null || "".equals(storedUsername) || storedPassword == null || "".equals(storedPassword) || storedLanguage < 0) {
                Configuration config = getActivity().getResources().getConfiguration();

                Locale locale = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locale = localeFromList(config);

                } else {
                    locale = localeLegacy(config);
                }
                // With a null locale no selection is made, and the spinner keeps position 0.
                if (locale != null) {
                    // Index 2 is "de" in the list above and stays selected when no code matches.
                    // The loop has no break, but the codes are unique, so at most one match moves
                    // the selection: a device language of "hu" selects index 5, while "fr" keeps
                    // index 2.
                    languageSpinner.setSelection(2); // Select Deutsch as default selection (fallback)
                    for (int i = 0; i < languages.size(); i++) {
                        if (languages.get(i).getCode().toLowerCase().equals(locale.getLanguage().toLowerCase())) {
                            languageSpinner.setSelection(i);
                        }
                    }
                }
            } else {
                // All three values were saved together because remember was checked. The box is
                // re-checked so the next success keeps saving them.
                usernameInput.setText(storedUsername);
                passwordInput.setText(storedPassword);
                languageSpinner.setSelection(storedLanguage);
                rememberCheckBox.setChecked(true);
            }
        }
    }

    private void hideError() {
        if(errorView != null) {
            errorView.setVisibility(View.INVISIBLE);
        }
    }

    private void showError(String msg) {
        if (errorView != null) {
            errorView.setText(msg);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    private void hideKeyboard() {
        if(getActivity() != null && getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    private void bindViews(View view) {
        usernameInput   = (EditText) view.findViewById(R.id.etUserName);
        passwordInput   = (EditText) view.findViewById(R.id.etPassword);
        languageSpinner = (Spinner) view.findViewById(R.id.spLanguage);
        rememberCheckBox = (CheckBox) view.findViewById(R.id.cbRemember);

        Button loginButton = (Button)view.findViewById(R.id.btLogin);

        errorView = (TextView) view.findViewById(R.id.tvError);
        hideError();

        if(loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard();
                    // The trim applies only to this check, and login sends the untrimmed text, so
                    // " bob " is posted with its spaces.
                    if (LoginFragment.this.hasCredentials()) {
                        LoginFragment.this.hideError();
                        // The selected item is a Language, and its code, not its display name, is
                        // sent.
                        login(LoginFragment.this.getActivity(), LoginFragment.this.usernameInput.getText().toString(),
                                LoginFragment.this.passwordInput.getText().toString(), ((Language) LoginFragment.this.languageSpinner.getSelectedItem()).getCode());

                    } else {
                        LoginFragment.this.showError(LoginFragment.this.getActivity().getApplicationContext().getResources().getString(R.string.error_username_or_password_cannot_be_empty));
                    }
                }
            });
        }

        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    public void onResume() {
        super.onResume();
        if (rememberCheckBox != null) {
            rememberCheckBox.setText(getActivity().getResources().getString(R.string.remember));
        }
    }

    /**
     * Both fields must exist and hold something other than whitespace: "  " fails, " a " passes.
     */
    private boolean hasCredentials() {
        return  usernameInput != null && usernameInput.getText().toString().trim().length() > 0 &&
                passwordInput != null && passwordInput.getText().toString().trim().length() > 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("WebSocket Monitor", "LoginFragment START");
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        bindViews(rootView);
        initLanguages();
        Log.d("WebSocket Monitor", "LoginFragment END");
        return rootView;
    }

    private void login(final Context context, final String username, final String password, final String language) {
        final ServerEndpoint endpoint;
        endpoint = monitorFactory.createMonitor(username);
        final String url = AppConstants.httpPrefix  + endpoint.getHost();
        Log.d("monitorlog",url);
        // Cancelling only hides this dialog. The request keeps running, and its listeners still
        // fire.
        final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getApplicationContext().getResources().getString(R.string.login_progress), true);
        progressDialog.setCancelable(true);
        Request<String> request = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();

                        // The fragment may have left its activity while the request ran. In that
                        // case the result is dropped.
                        if(LoginFragment.this.getActivity() == null) { return; }

                        // Success means the quoted login path is absent. A HungaryEndpoint
                        // response containing "/Dashboard/Account/MobileLogin" in quotes goes to
                        // the wrong-credentials branch, and any other body counts as logged in.
                        if(!response.contains(endpoint.getLoginPath())) {
                            // A checked box saves the current inputs. An unchecked box overwrites
                            // them with "", "" and -1, which erases any earlier remembered login.
                            if (LoginFragment.this.rememberCheckBox != null) {
                               String storedUsername = LoginFragment.this.rememberCheckBox.isChecked() ? LoginFragment.this.usernameInput.getText().toString() : "";
                               String storedPassword = LoginFragment.this.rememberCheckBox.isChecked() ? LoginFragment.this.passwordInput.getText().toString() : "";
                               // The spinner position, not the language code, is stored, matching
                               // how initLanguages restores it.
                               int storedLanguage = LoginFragment.this.rememberCheckBox.isChecked() ? LoginFragment.this.languageSpinner.getSelectedItemPosition() : -1;

                               SettingsStore.getInstance(LoginFragment.this.getActivity().getApplicationContext()).setUsername(storedUsername);
                               SettingsStore.getInstance(LoginFragment.this.getActivity().getApplicationContext()).setPassword(storedPassword);
                               SettingsStore.getInstance(LoginFragment.this.getActivity().getApplicationContext()).setLanguage(storedLanguage);
                            }

                            ((LoginCallback)LoginFragment.this.getActivity()).onLoginSuccess(LoginFragment.this.usernameInput.getText().toString(),
                                                                                LoginFragment.this.passwordInput.getText().toString(),
                                                                                ((Language) LoginFragment.this.languageSpinner.getSelectedItem()).getCode(),  endpoint);
                        } else {
                            LoginFragment.this.showError(LoginFragment.this.getActivity().getApplicationContext().getResources().getString(R.string.error_incorrect_username_or_password));
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        if(LoginFragment.this.getActivity() == null) { return; }
                        // Timeouts arrive only after the retry policy's attempts are used up. Both
                        // cases show the no-network dialog.
                        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                            new ErrorDialog(LoginFragment.this.getActivity(), R.string.error_no_network_connection).show();
                        } else if (error instanceof AuthFailureError) {
                            // Authentication failures get the generic error, not the
                            // wrong-credentials text used for a rejected login page.
                            new ErrorDialog(LoginFragment.this.getActivity(), R.string.error_unknown).show();
                        } else if (error instanceof ServerError) {
                            // Server answered with an error status
                            ServerError sError = (ServerError) error;
                            if ((sError.networkResponse.statusCode == 301 || sError.networkResponse.statusCode == 404) &&
                                    !AppConstants.httpPrefix.equals("https://")) {
                                // If https is not tried yet then do it now
                                AppConstants.httpPrefix = "https://";
                                login(context, username, password, language);
                                return;
                            }
                            // Any other ServerError status shows the generic error. Error types
                            // matched by none of the branches show nothing beyond closing the
                            // progress dialog.
                            new ErrorDialog(LoginFragment.this.getActivity(), R.string.error_unknown).show();
                        }
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("Gr",username);
                params.put("Pw", password);
                params.put("Lang", language);
                return params;
            }

        };

        // Installs a process-wide java.net cookie store that accepts every cookie, which the
        // HttpURLConnection-based Volley stack uses to keep the session. Each login replaces it,
        // so cookies from earlier attempts are dropped. This store is separate from the WebView
        // cookie store.
        CookieManager manager = new CookieManager(null , CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(manager);
        request.setShouldCache(false);
        // The timeout starts at 30 s, with 3 retries and a backoff multiplier of 1. After each try
        // Volley adds timeout times multiplier, so the attempts wait 30, 60, 120 and 240 seconds:
        // up to four POSTs in total.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 3, 1.0F));
        Volley.newRequestQueue(context).add(request);
    }
}
