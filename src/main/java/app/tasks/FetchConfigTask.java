/*
 * Loads the corporate configuration from the server on a background thread and hands the resulting
 * AppConfig to a callback on the main thread.
 */
package app.tasks;

import android.os.AsyncTask;

import com.quanenor.tma.application.App;

import app.api.ServerApi;
import app.model.AppConfig;
import app.core.client.service.api.result.CorporateResult;

public class FetchConfigTask extends AsyncTask<Void, Void, CorporateResult> {

    public interface ResultCallback {
        void onResult(AppConfig result);
    }

    private ResultCallback callback;

    public FetchConfigTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected CorporateResult doInBackground(Void... voids) {
        ServerApi api = new ServerApi(App.getInstance().getCredentials(), App.getInstance().getCorporateLicence());
        CorporateResult result = null;
        // Any exception from getCorporate is caught and leaves result null, so a failed request
        // reaches the callback as a null config.
        try {
            result = api.getCorporate();
        } catch (Exception e) {
        }
        return result;
    }

    @Override
    protected void onPostExecute(CorporateResult result) {
        // When no callback was given, the result is dropped.
        if(callback != null) callback.onResult(result == null ? null : result.getConfig());
    }
}
