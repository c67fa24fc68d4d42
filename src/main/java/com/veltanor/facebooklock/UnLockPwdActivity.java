package com.veltanor.facebooklock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltanor.facebooklock.common.LockConfig;
import com.veltanor.facebooklock.common.LockHelper;
import com.veltanor.utils.PrefsUtil;

/**
 * Password lock screen: the stored password unlocks the app named by the PackageName extra.
 */
public class UnLockPwdActivity extends Activity {
    private EditText password;
    private TextView message;

    // Opens the password screen for the app that the given lock screen locks, in its place.
    static void open(final Activity lockScreen) {
        final Intent intent = new Intent(lockScreen, UnLockPwdActivity.class);
        intent.putExtras(lockScreen.getIntent());
        LockHelper.prepareIntent(intent);
        lockScreen.startActivity(intent);
        lockScreen.finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.message = new TextView(this);
        this.message.setId(android.R.id.message);
        this.message.setText("Enter the password");
        this.password = new EditText(this);
        this.password.setId(android.R.id.edit);
        this.password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        final Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText("OK");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                UnLockPwdActivity.this.check();
            }
        });
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(this.message);
        layout.addView(this.password);
        layout.addView(ok);
        this.setContentView(layout);
    }

    private void check() {
        final String stored = PrefsUtil.getInstance(this).getString(LockConfig.getInstance().getPasswordKey(), "");
        final String entered = this.password.getText().toString();
        if (!TextUtils.isEmpty(entered) && entered.equals(stored)) {
            LockHelper.unlock(this.getIntent().getStringExtra("PackageName"));
            this.finish();
        } else {
            this.password.setText("");
            this.message.setText("Wrong password");
        }
    }
}
