/*
 * Declares an activity with no code of its own beyond Activity.
 */
package com.veltanor.facebooklock.activity;

import android.app.Activity;

public class PlaceholderActivity extends Activity {
}
