package app.tasks;

import android.os.AsyncTask;

import com.quanenor.tma.application.App;

import app.api.ServerApi;
import app.geo.DateHelper;

/**
 * Fire-and-forget task that sends a title and address to the server log with a current timestamp;
 * it returns nothing and has no callback.
 */
public class AddressSaveTask extends AsyncTask<Void, Void, Void> {
    private String title;
    private String address;

    public AddressSaveTask(String title, String address) {
        // Null inputs become the literal "empty", so addLog never receives null for either field.
        this.title = title == null ? "empty" : title;
        this.address = address == null ? "empty" : address;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        ServerApi api = new ServerApi(App.getInstance().getCredentials(), App.getInstance().getCorporateLicence());
        java.util.Date stamp = DateHelper.now();
        api.addLog(title, address, stamp);
        return null;
    }
}
