/*
 * Runs the login screen against a JDK HttpServer on a free local port, with the app's HTTP prefix
 * pointed at it. The server logs each request as method, URI and sorted body, and answers with
 * whatever reply and status the test has set. Each test launches MainActivity, fills and submits
 * the form through login(), and then polls with waitUntil. waitUntil idles the main looper between
 * sleeps, so callbacks posted to the main thread can run. Before every test the stored login is
 * reset through SettingsStore, so a remembered login never carries from one test into the next.
 */
package hu.mellero.android.wemonitor.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import hu.mellero.android.wemonitor.AppConstants;
import hu.mellero.android.wemonitor.core.SettingsStore;
import hu.mellero.android.wemonitor.model.FirstServerEndpoint;
import hu.mellero.android.wemonitor.model.SecondServerEndpoint;
import hu.mellero.android.wemonitor.ui.activity.MainActivity;
import hu.webeye.android.follower.R;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

// The login screen's jobs, through the launched MainActivity, against a local HTTP server.
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    private HttpServer server;
    /**
     * Volatile because the tests write these on the test thread while the handler reads them on
     * the server's threads.
     */
    private volatile String reply = "";
    private volatile int status = 200;
    /**
     * Filled on the server's threads, so the handler adds entries under this list's own lock.
     */
    private final List<String> requests = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, and a backlog of 0 selects the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path, so requests to any endpoint host land in this
        // handler.
        server.createContext("/", exchange -> {
            // Volley sends the form fields in no fixed order: they are kept sorted.
            String[] fields = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&");
            Arrays.sort(fields);
            synchronized (requests) {
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + String.join("&", fields));
            }
            byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
            // With an empty reply the length is 0, which HttpServer treats as a chunked body.
            // Closing the stream ends the exchange in both cases.
            exchange.sendResponseHeaders(status, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // Points the app's prefix at the bound port. The tests expect request paths of the form
        // "/" plus the endpoint's host.
        AppConstants.httpPrefix = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Empty strings and language -1 are the cleared state that
        // rememberMeKeepsAndClearsCredentials checks for after an unchecked login.
        remember("", "", -1);
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges to finish.
        server.stop(0);
    }

    private static void remember(String username, String password, int language) {
        SettingsStore store = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        store.setUsername(username);
        store.setPassword(password);
        store.setLanguage(language);
    }

    /**
     * Polls up to 500 times at 20 ms, about 10 seconds in all, and idles the main looper each
     * round. The final assert fails the test if the condition never became true.
     */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * The click runs synchronously, so input-validation errors can be read straight away. Results
     * from the network still need waitUntil.
     */
    private static void login(MainActivity activity, String username, String password, boolean remember) {
        ((EditText) activity.findViewById(R.id.etUserName)).setText(username);
        ((EditText) activity.findViewById(R.id.etPassword)).setText(password);
        ((CheckBox) activity.findViewById(R.id.cbRemember)).setChecked(remember);
        activity.findViewById(R.id.btLogin).performClick();
    }

    private static String errorText(MainActivity activity) {
        TextView error = activity.findViewById(R.id.tvError);
        // Returns null while tvError is hidden, so a comparison with the expected text also fails
        // when the message is set but not shown.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    @Test
    public void spinnerListsLanguagesAndSelectsTheDeviceOne() {
        MainActivity activity = launch();
        Spinner spinner = activity.findViewById(R.id.spLanguage);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Renders each row through the adapter's own getView, so the test compares the names
            // as they appear on screen.
            names.add(((TextView) spinner.getAdapter().getView(i, null, spinner)).getText().toString());
        }
        assertEquals(Arrays.asList("\u0431\u044A\u043B\u0433\u0430\u0440\u0441\u043A\u0438", "\u010Ce\u0161tina",
                "Deutsch", "English", "Hrvatski", "Magyar", "Polski", "Portugu\u00E9s", "Rom\u00E2n\u0103",
                "Sloven\u010Dina"), names);
        // Robolectric's default locale is English, so this is the device language that gets
        // preselected.
        assertEquals("English", spinner.getSelectedItem().toString());
    }

    @Test
    @Config(qualifiers = "fr")
    public void spinnerFallsBackToDeutsch() {
        Spinner spinner = launch().findViewById(R.id.spLanguage);
        assertEquals("Deutsch", spinner.getSelectedItem().toString());
    }

    @Test
    public void blankFieldShowsErrorAndSendsNothing() {
        MainActivity activity = launch();
        // A password made only of spaces must count as empty.
        login(activity, "user", "   ", false);
        assertEquals(activity.getString(R.string.error_username_or_password_cannot_be_empty), errorText(activity));
        // No dialog of any kind appeared, which means no progress dialog and so no request was
        // started.
        assertNull(ShadowDialog.getLatestDialog());
        // Idling first ensures that no pending fragment transaction swaps the screen afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    @Test
    public void loginPostsToPickedServerAndOpensWebView() throws Exception {
        MainActivity activity = launch();
        reply = "<html>monitor</html>";
        // The & in the password checks form encoding: it must arrive as %26 and not split off a
        // new field.
        login(activity, "wtUser", "p&ss", false);
        waitUntil(() -> shown(activity) instanceof WebViewFragment);
        // Lang=en comes from the default English selection. The username wtUser goes to
        // SecondServerEndpoint's host, while "user" in the next test goes to
        // FirstServerEndpoint's.
        assertEquals("POST /" + new SecondServerEndpoint().getHost() + " Gr=wtUser&Lang=en&Pw=p%26ss", requests.get(0));
        Bundle args = shown(activity).getArguments();
        assertEquals("wtUser", args.getString(AppConstants.usernameKey));
        assertEquals("p&ss", args.getString(AppConstants.passwordKey));
        assertEquals("en", args.getString(AppConstants.languageKey));
        assertTrue(args.getSerializable(AppConstants.configModeKey) instanceof SecondServerEndpoint);
    }

    @Test
    public void replyWithLoginPathShowsIncorrectCredentials() throws Exception {
        MainActivity activity = launch();
        // The status stays 200. Only the first endpoint's login path appearing in the body marks
        // this login as refused.
        reply = "<form action=" + new FirstServerEndpoint().getLoginPath() + "></form>";
        login(activity, "user", "wrong", false);
        String expected = activity.getString(R.string.error_incorrect_username_or_password);
        waitUntil(() -> expected.equals(errorText(activity)));
        assertTrue(requests.get(0).startsWith("POST /" + new FirstServerEndpoint().getHost() + " "));
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    @Test
    public void rememberMeKeepsAndClearsCredentials() throws Exception {
        MainActivity first = launch();
        ((Spinner) first.findViewById(R.id.spLanguage)).setSelection(5);
        login(first, "user", "secret", true);
        waitUntil(() -> shown(first) instanceof WebViewFragment);

        // A second launch in the same test reads back what the first, remembered login stored.
        MainActivity second = launch();
        assertEquals("user", ((EditText) second.findViewById(R.id.etUserName)).getText().toString());
        assertEquals("secret", ((EditText) second.findViewById(R.id.etPassword)).getText().toString());
        assertEquals(5, ((Spinner) second.findViewById(R.id.spLanguage)).getSelectedItemPosition());
        assertTrue(((CheckBox) second.findViewById(R.id.cbRemember)).isChecked());

        // Logging in with the box unchecked must wipe the stored values, not just skip saving
        // them.
        login(second, "user", "secret", false);
        waitUntil(() -> shown(second) instanceof WebViewFragment);
        SettingsStore store = SettingsStore.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("", store.getUsername());
        assertEquals("", store.getPassword());
        assertEquals(-1, store.getLanguage());
        // A third launch confirms that the cleared state also shows as an unchecked box.
        assertFalse(((CheckBox) launch().findViewById(R.id.cbRemember)).isChecked());
    }

    @Test
    public void serverErrorStatusShowsError() throws Exception {
        MainActivity activity = launch();
        status = 500;
        reply = "failure";
        login(activity, "user", "secret", false);
        // ProgressDialog is a subclass of AlertDialog, so this waits until the latest alert is
        // some dialog other than a progress dialog.
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // A 500 status gives the generic unknown-error text, not the body "failure".
        assertEquals(activity.getString(R.string.error_unknown), shadowOf(dialog).getMessage().toString());
        assertTrue(shown(activity) instanceof LoginFragment);
    }

    @Test
    public void noServerShowsNetworkError() throws Exception {
        int port;
        // Binds to a free port and closes it again, so the connection attempt to that port is
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        // Replaces the prefix set in startServer, so the running server gets no traffic in this
        // test.
        AppConstants.httpPrefix = "http://127.0.0.1:" + port + "/";
        MainActivity activity = launch();
        login(activity, "user", "secret", false);
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.title_error), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.error_no_network_connection), shadowOf(dialog).getMessage().toString());
    }
}
