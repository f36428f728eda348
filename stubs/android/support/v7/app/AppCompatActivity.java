// Stand-in for the AppCompat library's activity, which no registry here serves:
// the real support-v4 FragmentActivity, with nothing added.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
