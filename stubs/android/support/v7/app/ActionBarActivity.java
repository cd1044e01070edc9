/*
 * Stand-in for the support library's ActionBarActivity, which no registry here serves. MainActivity
 * calls only what android.app.Activity has, and the platform theme's action bar shows the title, so
 * this is a plain Activity.
 */
package android.support.v7.app;

import android.app.Activity;

public class ActionBarActivity extends Activity {
}
