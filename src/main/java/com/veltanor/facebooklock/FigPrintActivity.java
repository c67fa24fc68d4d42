package com.veltanor.facebooklock;

import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.widget.TextView;

import com.veltanor.facebooklock.common.LockHelper;

/**
 * Fingerprint lock screen (lock mode 3): an enrolled finger unlocks the app named by the
 * PackageName extra. Without a sensor or an enrolled finger the password screen takes its place.
 */
public class FigPrintActivity extends Activity {
    private CancellationSignal cancellation;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FingerprintManager manager = (FingerprintManager) this.getSystemService(Context.FINGERPRINT_SERVICE);
        if (manager == null || !manager.isHardwareDetected() || !manager.hasEnrolledFingerprints()) {
            UnLockPwdActivity.open(this);
            return;
        }
        final TextView message = new TextView(this);
        message.setId(android.R.id.message);
        message.setText("Touch the fingerprint sensor");
        this.setContentView(message);
        this.cancellation = new CancellationSignal();
        manager.authenticate(null, this.cancellation, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(final FingerprintManager.AuthenticationResult result) {
                LockHelper.unlock(FigPrintActivity.this.getIntent().getStringExtra("PackageName"));
                FigPrintActivity.this.finish();
            }

            @Override
            public void onAuthenticationFailed() {
                message.setText("Fingerprint not recognised, try again");
            }
        }, null);
    }

    // Leaving the screen stops listening to the sensor.
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.cancellation != null) {
            this.cancellation.cancel();
        }
    }
}
