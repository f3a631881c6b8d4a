/*
 * Runs a phone sign-in as a state machine in which the mode decides which views are shown and what
 * the OK button starts. Each server step is an AsyncTask that copies the phone and driver number
 * from the views in onPreExecute, calls ServerApi with a new Session, and then changes the mode or
 * shows the error. On the call path the app dials the number the server returns, then polls two
 * seconds after each unsuccessful answer until a password arrives, and that password is used to
 * log in. Mode and phone text are saved on every mode change so a recreated screen resumes, and
 * they are cleared once a successful login opens the home screen.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;
import com.quanenor.tma.ui.view.PreferenceItem;

import app.tma.task.CitiesTask;
import app.api.AlertHelper;
import app.api.ServerApi;
import app.tma.client.api.session.Session;
import app.tma.client.api.session.login.LoginResult;
import base.core.client.logic.api.result.PasswordResult;
import base.core.client.logic.api.result.PhonePasswordResult;
import base.core.client.logic.api.result.VerifyPhonePasswordResult;
import app.geo.DateHelper;
import app.ui.dialog.MessageDialog;
import app.ui.dialog.ProgressDialog;

public class LoginActivity extends Activity {
    private Button okButton;
    private Button changePhoneNumberButton;
    private EditText phoneNumberEditText;
    private EditText passwordEditText;
    private EditText driverNumberEditText;
    private View passwordContainer;
    private View driverNumberContainer;
    private PreferenceItem acceptPolicyItem;

    /**
     * Created lazily by showProgress and set back to null by dismissProgress, so one dialog is
     * reused across tasks that run back to back, as the verify polls and the login after them do.
     */
    private ProgressDialog progressDialog;
    // Modes:
    // 0 - entering the phone number
    // 1 - verification call requested, waiting for the password
    // 2 - registration
    // 3 - entering the password
    private int mode;
    /**
     * Latest poll task, kept so startVerifyPolling and onDestroy can cancel it.
     */
    private VerifyPhonePasswordTask verifyTask;
    /**
     * Created with the activity, so its retry runnables run on the main thread, the same thread as
     * every onPostExecute that reads and changes the poll counters.
     */
    private Handler verifyHandler = new Handler();
    /**
     * Number of non-null poll results handled in the current round. VerifyPhonePasswordTask
     * compares it with maxVerifyAttempts, and startVerifyPolling resets it.
     */
    private int verifyAttempts;
    private int maxVerifyAttempts;
    /**
     * Holds the saved mode and phone text. It is assigned in onCreate, so saveState,
     * restoreSavedState and clearLoginPrefs must not run before that.
     */
    private SharedPreferences preferences;
    private Tracker tracker;

    /**
     * Requests a password for the SMS path. Success moves to mode 3, where the password field is
     * shown, and failure shows the error and keeps the current mode.
     */
    private class GetPasswordTask extends AsyncTask<Void, Void, PasswordResult> {
        /**
         * Copied from the views on the main thread in onPreExecute, so doInBackground never reads
         * a view.
         */
        private String phone = "";
        private int driverNumber = 0;

        @Override
        protected PasswordResult doInBackground(Void... params) {
            // Only the phone is set on this session, as no password exists yet.
            Session session = new Session();
            session.phone = phone;
            return new ServerApi(session, App.getInstance().getCorporateLicence()).getPassword(App.getInstance().getDeviceIdentifier(), DateHelper.now(), driverNumber);
        }

        @Override
        protected void onPostExecute(PasswordResult result) {
            super.onPostExecute(result);
            dismissProgress();
            // A null result goes to AlertHelper through the same call as an unsuccessful one.
            if (result != null && result.isSuccess()) {
                Log.i("LoginActivity", "GetPasswordTask succeed");
                setMode(3);
            } else {
                Log.e("LoginActivity", "GetPasswordTask failed");
                AlertHelper.showResultError(LoginActivity.this, result, null);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(R.string.please_wait);
            phone = getPhoneNumber();
            driverNumber = getDriverNumber();
        }
    }

    /**
     * Asks the server for a number to call for verification. On success the app dials it and
     * starts a round of up to 30 polls, leaving the progress dialog open for them. On failure it
     * falls back to mode 2 and closes the dialog.
     */
    private class GetPhonePasswordTask extends
            AsyncTask<Void, Void, PhonePasswordResult> {
        private String phone = "";
        private int driverNumber = 0;

        @Override
        protected PhonePasswordResult doInBackground(Void... params) {
            Session session = new Session();
            session.phone = phone;
            return new ServerApi(session,
                    App.getInstance().getCorporateLicence()).getPhonePassword(
                    App.getInstance().getDeviceIdentifier(), DateHelper.now(), driverNumber);
        }

        @Override
        protected void onPostExecute(PhonePasswordResult result) {
            super.onPostExecute(result);
            if (result != null && result.isSuccess()) {
                Log.i("LoginActivity", "GetPhonePasswordTask succeed");
                App.getInstance().callPhone(result.phone);
                startVerifyPolling(30);
            } else {
                Log.e("LoginActivity", "GetPhonePasswordTask failed");
                AlertHelper.showResultError(LoginActivity.this, result, null);
                setMode(2);
                dismissProgress();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(R.string.please_wait);
            phone = getPhoneNumber();
            driverNumber = getDriverNumber();
        }
    }

    private class LoginTask extends AsyncTask<Void, Void, LoginResult> {
        private String phone = "";
        private String password = "";

        @Override
        protected LoginResult doInBackground(Void... params) {
            Session session = new Session();
            session.phone = phone;
            session.password = password;
            return new ServerApi(session,
                    App.getInstance().getCorporateLicence()).login(
                    App.getInstance().getDeviceIdentifier());
        }

        @Override
        protected void onPostExecute(LoginResult result) {
            super.onPostExecute(result);
            dismissProgress();
            if (result != null && result.isSuccess()) {
                Log.i("LoginActivity", "LoginTask succeed");
                // A new Session with the same phone and password is built for saveCredentials
                // after result.saveSession(). App.login then receives the result, and
                // syncThenNavigate leaves this screen.
                Session session = new Session();
                session.phone = phone;
                session.password = password;

                result.saveSession();

                App.getInstance().saveCredentials(session);
                App.getInstance().login(result);
                syncThenNavigate();
            } else {
                Log.e("LoginActivity", "LoginTask failed");
                AlertHelper.showResultError(LoginActivity.this, result, null);
                // Failure forces mode 3 even when the login came from a successful poll in mode 1,
                // so the user can retry with the password the poll placed in the field.
                setMode(3);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress(R.string.please_wait);
            phone = getPhoneNumber();
            password = passwordEditText.getText().toString();
        }
    }

    /**
     * One poll asking whether the verification call has produced a password. An AsyncTask runs
     * only once, so each retry is a new instance.
     */
    private class VerifyPhonePasswordTask extends
            AsyncTask<Void, Void, VerifyPhonePasswordResult> {
        private String phone = "";

        @Override
        protected VerifyPhonePasswordResult doInBackground(Void... params) {
            Session session = new Session();
            session.phone = phone;
            return new ServerApi(session,
                    App.getInstance().getCorporateLicence()).verifyPhonePassword(
                    App.getInstance().getDeviceIdentifier());
        }

        @Override
        protected void onPostExecute(VerifyPhonePasswordResult result) {
            super.onPostExecute(result);
            // The counter rises only for non-null results, because || stops before the increment.
            // With a limit of 30, results 1 to 30 see a counter of 0 to 29 and go on, while result
            // 31 sees 30 and ends the round without being checked. A null result ends the round at
            // once.
            if (result == null || verifyAttempts++ >= maxVerifyAttempts) {
                Log.e("LoginActivity", "VerifyPhonePasswordTask failed");
                dismissProgress();
            } else {
                if (result.isSuccess()) {
                    Log.i("LoginActivity", "VerifyPhonePasswordTask succeed");
                    // The password goes into the field so that LoginTask's onPreExecute reads it,
                    // and showProgress there reuses the dialog that is already open.
                    passwordEditText.setText(result.password);
                    new LoginTask().execute();
                } else {
                    // Each unsuccessful poll schedules a fresh task two seconds later on the main
                    // looper, since an AsyncTask instance can only be executed once.
                    verifyHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            verifyTask = new VerifyPhonePasswordTask();
                            verifyTask.execute();
                        }
                    }, 2000);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs for every poll. After the first one the dialog already exists, so only its
            // message is set again.
            showProgress(R.string.please_wait);
            phone = getPhoneNumber();
        }
    }

    /**
     * Starts in mode 0 with a poll limit of 30. refreshUi in onCreate may replace the mode with
     * the saved one.
     */
    public LoginActivity() {
        progressDialog = null;
        mode = 0;
        verifyAttempts = 0;
        maxVerifyAttempts = 30;
    }

    /**
     * Removes both saved keys, so the next login screen starts at mode 0 with the default phone
     * text.
     */
    private void clearLoginPrefs() {
        preferences.edit().remove("LOGIN_ACTIVITY_MODE").apply();
        preferences.edit().remove("LOGIN_ACTIVITY_PHONE_NUMBER").apply();
    }

    /**
     * Returns 0 for an empty field or for any text Integer.parseInt rejects, such as 12a or a
     * value above Integer.MAX_VALUE. The text 42 gives 42.
     */
    private int getDriverNumber() {
        String text = driverNumberEditText.getText().toString();
        if (TextUtils.isEmpty(text)) {
            return 0;
        }
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Builds the number sent to the server. When the prefix is hidden it is put before the typed
     * text, and then one leading + is dropped. With a hidden prefix of +1 and text 5550100 the
     * result is 15550100. With the prefix shown the field reads +15550100 and gives the same.
     */
    private String getPhoneNumber() {
        String phone = phoneNumberEditText.getText().toString();
        if (!App.getInstance().isPhonePrefixShown()) {
            phone = App.getInstance().getPhonePrefix() + phone;
        }
        if (phone.length() > 0 && phone.substring(0, 1).equals("+")) {
            return phone.substring(1);
        } else {
            return phone;
        }
    }

    /**
     * Setting the field to null lets the next showProgress build a fresh dialog.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    // Reloads the cities first when a corporates catalog is set, then opens the home screen.
    private void syncThenNavigate() {
        if (!App.getInstance().hasCorporatesCatalog()) {
            openHome(App.getInstance().getMode());
            return;
        }
        new CitiesTask(cities -> {
            // An empty list leaves the catalog cities that were set before. The home screen opens
            // in both cases.
            if (!cities.isEmpty()) {
                App.getInstance().setCatalogCities(cities);
            }
            openHome(App.getInstance().getMode());
        }).execute();
    }

    /**
     * activityMode is the app's mode from App.getMode(), not this screen's login mode. Hotel mode
     * overrides it and opens MainActivity. Otherwise 2 opens MainAdvancedActivity, 3 opens
     * SelectActivity and any other value opens MainActivity.
     */
    private void openHome(int activityMode) {
        if (App.getInstance().isHotelModeEnabled()) {
            startActivity(new Intent(LoginActivity.this, MainActivity.class)
                    .setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else if (activityMode == 2) {
            startActivity(new Intent(LoginActivity.this, MainAdvancedActivity.class)
                    .setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else if (activityMode == 3) {
            startActivity(new Intent(LoginActivity.this, SelectActivity.class)
                    .setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else { // any other mode opens the basic main screen
            startActivity(new Intent(LoginActivity.this, MainActivity.class)
                    .setFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        // Saved login state is cleared only here, after a successful login, so leaving the screen
        // earlier keeps the mode and phone for the next start.
        clearLoginPrefs();
        finish();
    }

    /**
     * If a dialog is already open it is reused and only its message is replaced.
     */
    private void showProgress(int message) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(getString(message));
        progressDialog.show();
    }

    /**
     * Saves the new mode and the phone text before touching views, so every mode change is
     * persisted. Modes 1 and 2 give the same views and differ only in what onResume does. The
     * phone and driver fields stay editable only in mode 0, which locks the number once a request
     * has been made.
     */
    private void setMode(int mode) {
        this.mode = mode;
        saveState();
        if (this.mode == 0) {
            okButton.setText(getString(R.string.continue_string));
            changePhoneNumberButton.setVisibility(View.GONE);
            passwordEditText.setVisibility(View.GONE);
            passwordContainer.setVisibility(View.GONE);
            phoneNumberEditText.setEnabled(true);
            driverNumberEditText.setEnabled(true);
        }
        if (this.mode == 1) {
            okButton.setText(getString(App.getInstance().isSmsRegistrationEnabled() ? R.string.register_by_sms : R.string.register));
            changePhoneNumberButton.setVisibility(View.VISIBLE);
            passwordEditText.setVisibility(View.GONE);
            passwordContainer.setVisibility(View.GONE);
            phoneNumberEditText.setEnabled(false);
            driverNumberEditText.setEnabled(false);
        }
        if (this.mode == 2) {
            okButton.setText(getString(App.getInstance().isSmsRegistrationEnabled() ? R.string.register_by_sms : R.string.register));
            changePhoneNumberButton.setVisibility(View.VISIBLE);
            passwordEditText.setVisibility(View.GONE);
            passwordContainer.setVisibility(View.GONE);
            phoneNumberEditText.setEnabled(false);
            driverNumberEditText.setEnabled(false);
        }
        if (this.mode == 3) {
            okButton.setText(getString(R.string.verify));
            changePhoneNumberButton.setVisibility(View.VISIBLE);
            // The password field shows only when SMS registration is on. On the call path the
            // verification poll fills in the password instead.
            passwordEditText.setVisibility(App.getInstance().isSmsRegistrationEnabled() ? View.VISIBLE : View.GONE);
            passwordContainer.setVisibility(App.getInstance().isSmsRegistrationEnabled() ? View.VISIBLE : View.GONE);
            phoneNumberEditText.setEnabled(false);
            driverNumberEditText.setEnabled(false);
        }
    }

    /**
     * On first creation the field mode is 0 from the constructor, so a nonzero saved mode restores
     * the phone and mode, while a saved 0 leaves the phone field at its default text. setMode then
     * applies the views and saves the state again.
     */
    void refreshUi() {
        if (mode != preferences.getInt(
                "LOGIN_ACTIVITY_MODE", 0)) {
            restoreSavedState();
        }

        setMode(mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (App.getInstance().isSensorOrientationEnabled()) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        if (App.getInstance().isHotelModeEnabled()) {
            this.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        tracker = App.getInstance().getAnalyticsTracker();

        setContentView(R.layout.activity_login);

        // Private preferences file holding only this screen's saved mode and phone text.
        preferences = getSharedPreferences("SHARED_PREFERENCES_LOGIN_ACTIVITY_QUANENOR_MOBILE_APP", MODE_PRIVATE);

        phoneNumberEditText = (EditText) findViewById(R.id.phone_number_edit_text);
        // The field starts with the visible prefix, or empty when the prefix is hidden and added
        // later by getPhoneNumber. The cursor goes to the end.
        phoneNumberEditText.setText((App.getInstance().isPhonePrefixShown() ? App
                .getInstance().getPhonePrefix() : ""));
        phoneNumberEditText.setSelection(phoneNumberEditText.getText()
                .length());
        phoneNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps a leading + while the prefix is shown. Inserting it calls afterTextChanged
                // again, but the text then starts with +, so the check stops there.
                if (App.getInstance().isPhonePrefixShown()
                        && s.length() > 0
                        && !s.subSequence(0, 1).toString()
                        .equals("+")) {
                    s.insert(0, "+");
                }
            }
        });
        driverNumberEditText = (EditText) findViewById(R.id.driver_number_edit_text);
        driverNumberContainer = findViewById(R.id.driver_number_edit_text_container);
        // Without driver recommendation the driver field is hidden, though getDriverNumber still
        // reads it.
        if (!App.getInstance().isDriverRecommendationEnabled()) {
            driverNumberContainer.setVisibility(View.GONE);
        }
        passwordEditText = (EditText) findViewById(R.id.password_edit_text);
        passwordContainer = findViewById(R.id.passwor_edit_text_container);
        okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every action needs the policy ticked first, and it starts unticked each time the
                // screen is created.
                if (!acceptPolicyItem.isChecked()) {
                    new MessageDialog(LoginActivity.this, getString(R.string.policy_not_accepted), null).show();
                    return;
                }

                // Only one of these mode checks matches, because the dialog and the tasks change
                // the mode later, not inside this handler.
                if (mode == 0) {
                    showCallDialog();
                }
                // With SMS registration the password is requested by text message. Otherwise the
                // call dialog is offered again.
                if (mode == 2 || mode == 1) {
                    if (App.getInstance().isSmsRegistrationEnabled())
                        new GetPasswordTask().execute();
                    else {
                        showCallDialog();
                    }
                }
                if (mode == 3) {
                    new LoginTask().execute();
                }
            }
        });
        changePhoneNumberButton = (Button) findViewById(R.id.change_phone_number_button);
        changePhoneNumberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored credentials and the password, then returns to mode 0, which
                // makes the phone field editable again.
                App.getInstance().clearCredentials();
                passwordEditText.setText(null);
                setMode(0);
            }
        });
        acceptPolicyItem = (PreferenceItem) findViewById(R.id.accept_policy_pi);
        acceptPolicyItem.setChecked(false);
        acceptPolicyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptPolicyItem.toggle();
            }
        });
        TextView acceptPolicyTextView = (TextView) findViewById(R.id.accept_policy_tv);
        acceptPolicyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty policy address does nothing. Otherwise the address opens in whatever
                // app handles ACTION_VIEW.
                String url = App.getInstance().getPrivacyPolicyUrl();
                if (url.isEmpty()) {
                    return;
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
            }
        });
        refreshUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracker.setScreenName("LoginActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Back in mode 1, a short round of at most 3 polls starts, or a running round is cut to
        // that limit, as startVerifyPolling decides.
        if (mode == 1) {
            startVerifyPolling(3);
        }
        // The keyboard stays hidden in modes 1 and 2, where the input fields are disabled.
        if (mode == 1 || mode == 2) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        App.getInstance().setReady(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Verification polling ends with the screen; a new screen resumes it from the saved mode.
        verifyHandler.removeCallbacksAndMessages(null);
        if (verifyTask != null) {
            verifyTask.cancel(true);
        }
        // Closing the dialog here keeps it from outliving the activity window.
        dismissProgress();
    }

    /**
     * Only reads the saved values into the field and the mode. A caller must run setMode
     * afterwards to update the views.
     */
    void restoreSavedState() {
        String phoneNumber = preferences.getString(
                "LOGIN_ACTIVITY_PHONE_NUMBER", "");
        phoneNumberEditText.setText(phoneNumber);
        mode = preferences.getInt(
                "LOGIN_ACTIVITY_MODE", 0);
    }

    /**
     * Two separate edits, each written in the background by apply().
     */
    void saveState() {
        preferences.edit()
                .putString("LOGIN_ACTIVITY_PHONE_NUMBER",
                        phoneNumberEditText.getText().toString()).apply();
        preferences.edit()
                .putInt("LOGIN_ACTIVITY_MODE", mode).apply();
    }

    /**
     * Call starts GetPhonePasswordTask and then moves to mode 1. The task's onPreExecute runs
     * inside execute(), so it reads the phone before setMode changes anything. Cancel moves to
     * mode 2, where the OK button offers registration.
     */
    void showCallDialog() {
        MessageDialog dialog = new MessageDialog(this, getString(R.string.ask_to_call), null);
        dialog.setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new GetPhonePasswordTask().execute();
                setMode(1);
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setMode(2);
            }
        });

        dialog.show();

    }

    /**
     * If a poll round is already in progress (the counter is between 1 and the old limit), only
     * the counter and limit are reset, and the running chain keeps going. Otherwise any pending
     * task and retry are cancelled and a new chain starts. A counter of 0 always starts a new task.
     */
    void startVerifyPolling(int maxVerifyAttempts) {
        // With a counter of 5 and a limit of 30, a call with 3 sets the counter to 0 and the limit
        // to 3 and starts nothing. With a counter of 0, or of 30 after a finished round, any old
        // task and pending retry are cancelled and a new poll starts.
        if (verifyAttempts < this.maxVerifyAttempts && verifyAttempts != 0) {
            this.verifyAttempts = 0;
            this.maxVerifyAttempts = maxVerifyAttempts;
        } else {
            this.verifyAttempts = 0;
            this.maxVerifyAttempts = maxVerifyAttempts;

            if (verifyTask != null) {
                verifyTask.cancel(true);
            }
            verifyHandler.removeCallbacksAndMessages(null);
            verifyTask = new VerifyPhonePasswordTask();
            verifyTask.execute();

        }
    }
}
