package com.veltanor.facebooklock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Disguise lock screen (lock mode 1): a fake message that the locked app has stopped. OK goes to
 * the home screen; a long press on the message opens the password screen for the same app.
 */
public class CollapseActivity extends Activity {
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String packageName = this.getIntent().getStringExtra("PackageName");
        CharSequence appName = packageName;
        try {
            final PackageManager packageManager = this.getPackageManager();
            appName = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            // Not installed under that name: the package name stands in for the label.
        }
        final TextView message = new TextView(this);
        message.setId(android.R.id.message);
        message.setText("Unfortunately, " + appName + " has stopped.");
        message.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View view) {
                UnLockPwdActivity.open(CollapseActivity.this);
                return true;
            }
        });
        final Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                final Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                CollapseActivity.this.startActivity(home);
                CollapseActivity.this.finish();
            }
        });
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(message);
        layout.addView(ok);
        this.setContentView(layout);
    }
}
