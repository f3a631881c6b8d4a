/*
 * Fills three fields from App's stored login, e-mail and password, and on save sends them to the
 * server through a ProfileSaveTask. Only a successful reply writes the values back to App and
 * closes the screen. Otherwise an error is shown and the fields keep what was typed.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import app.api.AlertHelper;
import app.api.ServerApi;
import app.core.data.remote.api.result.ApiResult;
import app.ui.dialog.ProgressDialog;

/**
 * Edits the user's login, e-mail and password, which the backend keeps and gives back at each
 * sign-in. All three are needed before payment cards can be used (App.isUserDataComplete).
 */
public class MyProfileActivity extends Activity {
    private EditText loginEdit;
    private EditText emailEdit;
    private EditText passwordEdit;

    private class ProfileSaveTask extends AsyncTask<Void, Void, ApiResult> {
        /**
         * Field initialisers run when the task is constructed on the UI thread, so the texts are
         * read there rather than in doInBackground.
         */
        private final String login = loginEdit.getText().toString().trim();
        private final String email = emailEdit.getText().toString().trim();
        /**
         * Login and e-mail are trimmed, but the password is kept exactly as typed, spaces
         * included.
         */
        private final String password = passwordEdit.getText().toString();
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MyProfileActivity.this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
        }

        @Override
        protected ApiResult doInBackground(Void... params) {
            // Runs off the UI thread. A null result is handled in onPostExecute like a refused
            // one.
            return new ServerApi(App.getInstance().getCredentials(), App.getInstance().getCorporateLicence())
                    .updateProfile(login, email, password);
        }

        @Override
        protected void onPostExecute(ApiResult result) {
            progressDialog.dismiss();
            // App is updated only after the server accepts, so a failed save leaves App's stored
            // values as they were.
            if (result != null && result.isSuccess()) {
                App.getInstance().setUserLogin(login);
                App.getInstance().setUserEmail(email);
                App.getInstance().setUserPassword(password);
                App.getInstance().showToast(R.string.profile_saved);
                finish();
            } else {
                // result may be null here; it is passed to AlertHelper as is.
                AlertHelper.showResultError(MyProfileActivity.this, result, null);
            }
        }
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
                // A new task is needed for each tap, because an AsyncTask instance can execute
                // only once.
                new ProfileSaveTask().execute();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().ensureSession();
    }
}
