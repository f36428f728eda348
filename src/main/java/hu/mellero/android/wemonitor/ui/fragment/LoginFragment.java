package hu.mellero.android.wemonitor.ui.fragment;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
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

import b.a.a.j;
import b.a.a.m;
import b.a.a.o;
import b.a.a.r;
import b.a.a.s;
import b.a.a.t;
import b.a.a.v.l;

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

public class LoginFragment extends android.support.v4.app.e {

    private EditText usernameInput;
    private EditText passwordInput;
    private Spinner languageSpinner;
    private CheckBox rememberCheckBox;
    private TextView errorView;

    private MonitorFactory monitorFactory = new MonitorFactory();

    public interface LoginCallback {
        void onLoginSuccess(String username, String password, String languageCode, ServerEndpoint serverEndpoint);
    }

    public LoginFragment() {
    }

    public static Locale localeLegacy(Configuration config) {
        return config.locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static Locale localeFromList(Configuration config) {
        return config.getLocales().get(0);
    }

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

        if(languageSpinner != null) {
            ArrayAdapter<Language> adapter = new ArrayAdapter<>(d(),
                    android.R.layout.simple_spinner_dropdown_item, languages);
            languageSpinner.setAdapter(adapter);

            String storedUsername = SettingsStore.getInstance(d().getApplicationContext()).getUsername();
            String storedPassword = SettingsStore.getInstance(d().getApplicationContext()).getPassword();
            int storedLanguage = SettingsStore.getInstance(d().getApplicationContext()).getLanguage();
            if(storedUsername == null || "".equals(storedUsername) || storedPassword == null || "".equals(storedPassword) || storedLanguage < 0) {
                Configuration config = d().getResources().getConfiguration();

                Locale locale = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    locale = localeFromList(config);

                } else {
                    locale = localeLegacy(config);
                }
                if (locale != null) {
                    languageSpinner.setSelection(2); // Select Deutsch as default selection (fallback)
                    for (int i = 0; i < languages.size(); i++) {
                        if (languages.get(i).getCode().toLowerCase().equals(locale.getLanguage().toLowerCase())) {
                            languageSpinner.setSelection(i);
                        }
                    }
                }
            } else {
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
        if(d() != null && d().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) d().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(d().getCurrentFocus().getWindowToken(), 0);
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
                    if (LoginFragment.this.hasCredentials()) {
                        LoginFragment.this.hideError();
                        login(LoginFragment.this.d(), LoginFragment.this.usernameInput.getText().toString(),
                                LoginFragment.this.passwordInput.getText().toString(), ((Language) LoginFragment.this.languageSpinner.getSelectedItem()).getCode());

                    } else {
                        LoginFragment.this.showError(LoginFragment.this.d().getApplicationContext().getResources().getString(R.string.error_username_or_password_cannot_be_empty));
                    }
                }
            });
        }

        passwordInput.setTypeface(Typeface.DEFAULT);
        passwordInput.setTransformationMethod(new PasswordTransformationMethod());
    }

    @Override
    public void M() {
        super.M();
        if (rememberCheckBox != null) {
            rememberCheckBox.setText(d().getResources().getString(R.string.remember));
        }
    }

    private boolean hasCredentials() {
        return  usernameInput != null && usernameInput.getText().toString().trim().length() > 0 &&
                passwordInput != null && passwordInput.getText().toString().trim().length() > 0;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        final ProgressDialog progressDialog = ProgressDialog.show(context, "", context.getApplicationContext().getResources().getString(R.string.login_progress), true);
        progressDialog.setCancelable(true);
        // method 1 = POST
        m<String> request = new l(1,
                url,
                new o.b_2<String>() {
                    @Override
                    public void a(String response) {
                        progressDialog.dismiss();

                        if(LoginFragment.this.d() == null) { return; }

                        if(!response.contains(endpoint.getLoginPath())) {
                            if (LoginFragment.this.rememberCheckBox != null) {
                               String storedUsername = LoginFragment.this.rememberCheckBox.isChecked() ? LoginFragment.this.usernameInput.getText().toString() : "";
                               String storedPassword = LoginFragment.this.rememberCheckBox.isChecked() ? LoginFragment.this.passwordInput.getText().toString() : "";
                               int storedLanguage = LoginFragment.this.rememberCheckBox.isChecked() ? LoginFragment.this.languageSpinner.getSelectedItemPosition() : -1;

                               SettingsStore.getInstance(LoginFragment.this.d().getApplicationContext()).setUsername(storedUsername);
                               SettingsStore.getInstance(LoginFragment.this.d().getApplicationContext()).setPassword(storedPassword);
                               SettingsStore.getInstance(LoginFragment.this.d().getApplicationContext()).setLanguage(storedLanguage);
                            }

                            ((LoginCallback)LoginFragment.this.d()).onLoginSuccess(LoginFragment.this.usernameInput.getText().toString(),
                                                                                LoginFragment.this.passwordInput.getText().toString(),
                                                                                ((Language) LoginFragment.this.languageSpinner.getSelectedItem()).getCode(),  endpoint);
                        } else {
                            LoginFragment.this.showError(LoginFragment.this.d().getApplicationContext().getResources().getString(R.string.error_incorrect_username_or_password));
                        }
                    }
                }, new o.a_2() {

                    @Override
                    public void a(t error) {
                        progressDialog.dismiss();
                        if(LoginFragment.this.d() == null) { return; }
                        if (error instanceof s || error instanceof j) {
                            new ErrorDialog(LoginFragment.this.d(), R.string.error_no_network_connection).show();
                        } else if (error instanceof b.a.a.a_2) {
                            new ErrorDialog(LoginFragment.this.d(), R.string.error_unknown).show();
                        } else if ((error instanceof r)) {
                            // Server answered with an error status
                            r sError = ((r) error);
                            if ((sError.b.a == 301 || sError.b.a == 404) &&
                                    !AppConstants.httpPrefix.equals("https://")) {
                                // If https is not tried yet then do it now
                                AppConstants.httpPrefix = "https://";
                                login(context, username, password, language);
                                return;
                            }
                        }
                    }
                }) {

            @Override
            protected Map<String, String> g() {
                Map<String, String> params = new HashMap<>();
                params.put("Gr",username);
                params.put("Pw", password);
                params.put("Lang", language);
                return params;
            }

        };

        CookieManager manager = new CookieManager(null , CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(manager);
        request.a(false);
        request.a(new b.a.a.e(30000, 3, 1.0F));
        b.a.a.v.m.a(context).a(request);
    }
}
