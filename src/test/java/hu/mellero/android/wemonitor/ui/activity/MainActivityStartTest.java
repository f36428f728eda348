/*
 * Checks with Robolectric that a freshly launched MainActivity puts a LoginFragment in its
 * fragment container and that the five login widgets are present and on screen.
 */
package hu.mellero.android.wemonitor.ui.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import hu.mellero.android.wemonitor.ui.fragment.LoginFragment;
import hu.webeye.android.follower.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Starts the app in its host: MyApplication, then MainActivity with the login form.
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Test
    public void launchShowsLoginForm() {
        // setup() takes the activity through create, start and resume and makes it visible, which
        // isShown below needs because it only returns true for views attached to a window.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof LoginFragment);
        for (int id : new int[] {R.id.etUserName, R.id.etPassword, R.id.spLanguage, R.id.cbRemember, R.id.btLogin}) {
            View view = activity.findViewById(id);
            assertNotNull(view);
            // isShown also requires every ancestor to be visible, so a hidden container fails this
            // check as well.
            assertTrue(view.isShown());
        }
    }
}
