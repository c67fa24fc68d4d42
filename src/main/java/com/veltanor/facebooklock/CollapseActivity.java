package com.veltanor.facebooklock;

import android.app.Activity;

public class CollapseActivity extends Activity {
}
