/*
 * Sends each saved item to the server on a background thread through addRemoveVoucherAccount with
 * a first argument of 1, and stores locally only the items the server accepted. It then notifies a
 * listener on the main thread.
 */
package app.tasks;

import android.os.AsyncTask;

import com.quanenor.tma.application.App;

import app.api.ServerApi;
import app.model.SavedItem;
import app.core.data.remote.api.result.ApiResult;

import java.util.ArrayList;

public class RouteCheckTask extends AsyncTask<Void, Void, Void> {

    private ArrayList<SavedItem> items;
    private Callback listener;

    public interface Callback {
        void onComplete();
    }

    public RouteCheckTask(ArrayList<SavedItem> items, Callback listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        ServerApi api = new ServerApi(App.getInstance().getCredentials(), App.getInstance().getCorporateLicence());
        for (SavedItem item : items) {
            ApiResult result = api.addRemoveVoucherAccount(1, item);
            // An item whose call returns null or an unsuccessful result is skipped and the loop
            // moves on; onComplete fires either way, with no count of failures.
            if (result != null && result.isSuccess()) {
                App.getInstance().addSavedItem(item);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (listener != null) listener.onComplete();
    }
}
