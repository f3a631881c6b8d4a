package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

/**
 * Edits the user's login, e-mail and password. All three are needed before payment cards can be
 * used (App.isUserDataComplete).
 */
public class MyProfileActivity extends Activity {
    private EditText loginEdit;
    private EditText emailEdit;
    private EditText passwordEdit;

    private void save() {
        App.getInstance().setUserLogin(loginEdit.getText().toString().trim());
        App.getInstance().setUserEmail(emailEdit.getText().toString().trim());
        App.getInstance().setUserPassword(passwordEdit.getText().toString());
        App.getInstance().showToast(R.string.profile_saved);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.getInstance().isSensorOrientationEnabled()) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        setContentView(R.layout.activity_my_profile);

        findViewById(R.id.top_bar_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loginEdit = (EditText) findViewById(R.id.profile_login_et);
        emailEdit = (EditText) findViewById(R.id.profile_email_et);
        passwordEdit = (EditText) findViewById(R.id.profile_password_et);
        loginEdit.setText(App.getInstance().getUserLogin());
        emailEdit.setText(App.getInstance().getUserEmail());
        passwordEdit.setText(App.getInstance().getUserPassword());

        findViewById(R.id.profile_save_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().ensureSession();
    }
}
