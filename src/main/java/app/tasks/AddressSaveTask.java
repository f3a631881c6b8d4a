package app.tasks;

import android.os.AsyncTask;

import com.quanenor.tma.application.App;

import app.api.ServerApi;
import app.geo.DateHelper;

/**
 * Fire-and-forget task that sends a tag and message to the server log with a current timestamp;
 * it returns nothing and has no callback.
 */
public class AddressSaveTask extends AsyncTask<Void, Void, Void> {
    private String tag;
    private String message;

    public AddressSaveTask(String tag, String message) {
        // Null inputs become the literal "empty", so addLog never receives null for either field.
        this.tag = tag == null ? "empty" : tag;
        this.message = message == null ? "empty" : message;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        ServerApi api = new ServerApi(App.getInstance().getCredentials(), App.getInstance().getCorporateLicence());
        java.util.Date stamp = DateHelper.now();
        api.addLog(tag, message, stamp);
        return null;
    }
}
