package com.veltanor.facebooklock;

import android.app.Activity;

public class FigPrintActivity extends Activity {
}
