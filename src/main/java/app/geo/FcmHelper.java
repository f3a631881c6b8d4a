/*
 * Obtains a Firebase messaging token and registers it with the app's server. registerIfNeeded
 * takes one of two paths. It reuses a token already held by App and then clears it, or it requests
 * a new one from Firebase when there is no session token or the terms are not accepted. Both paths
 * reach saveToken, which writes the token into App's session data and starts a background
 * RegisterTokenTask that calls ServerApi.
 */
package app.geo;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.quanenor.tma.application.App;

import app.api.ServerApi;
import app.api.response.GcmResult;

public class FcmHelper {

    /**
     * Runs the server registration off the main thread, building a fresh ServerApi from App's
     * credentials and corporate licence.
     */
    private class RegisterTokenTask extends AsyncTask<Void, Void, GcmResult> {

        private String token = null;
        private boolean notifyServer = true;

        public RegisterTokenTask(String token, boolean notifyServer) {
            this.token = token;
            this.notifyServer = notifyServer;
        }

        @Override
        protected GcmResult doInBackground(Void... params) {
            ServerApi api = new ServerApi(App.getInstance().getCredentials(), App.getInstance().getCorporateLicence());
            return api.gcmRegistration(token, notifyServer);
        }

        @Override
        protected void onPostExecute(final GcmResult result) {
            super.onPostExecute(result);
        }
    }

    private void fetchInstanceToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // On failure the reason is logged, and nothing is stored or retried.
                if (!task.isSuccessful()) {
                    Log.w("FcmHelper", "getInstanceId failed", task.getException());
                    return;
                }

                String token = task.getResult().getToken();
                saveToken(token, true);

            }
        });
    }

    private void saveToken(String token, boolean notifyServer) {
        App.getInstance().setSessionData(token, notifyServer);

        registerToken(token, true);
    }

    private void registerToken(String token, boolean notifyServer) {
        // An AsyncTask instance can execute only once, so each call creates a new one.
        new RegisterTokenTask(token, notifyServer).execute();
    }

    public void registerIfNeeded() {
        // Any exception from these checks or from starting the Firebase request is swallowed.
        try {
            if (!TextUtils.isEmpty(App.getInstance().getToken())) {
                saveToken(App.getInstance().getToken(), true);
                // Cleared after use so the same pending token isn't registered again on the next
                // call.
                App.getInstance().setToken(null);
            } else if (TextUtils.isEmpty(App.getInstance().getSessionToken()) || !App.getInstance().isTermsAccepted()) {
                fetchInstanceToken();
            }
        } catch (Exception e) {

        }

    }
}
