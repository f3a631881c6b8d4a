/*
 * Sends the given latitude and longitude to the server on a background thread; it has no callback
 * and returns nothing to the caller.
 */
package app.tasks;

import android.os.AsyncTask;

import com.quanenor.tma.application.App;

import app.api.ServerApi;

public class SetLocationTask extends AsyncTask<Void, Void, Void> {

    private double latitude;
    private double longitude;

    public SetLocationTask(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        ServerApi api = new ServerApi(App.getInstance().getCredentials(), App.getInstance().getCorporateLicence());
        api.updateUserLocation(latitude, longitude);
        return null;
    }
}
