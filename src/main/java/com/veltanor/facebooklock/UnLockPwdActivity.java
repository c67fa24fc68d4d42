package com.veltanor.facebooklock;

import android.app.Activity;

public class UnLockPwdActivity extends Activity {
}
