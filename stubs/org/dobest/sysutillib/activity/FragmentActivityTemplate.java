/*
 * Stand-in for the base activity of the org.dobest.sysutillib library, which can't be had here.
 * The app calls nothing of it beyond android.app.Activity.
 */
package org.dobest.sysutillib.activity;

import android.app.Activity;

public class FragmentActivityTemplate extends Activity {
}
