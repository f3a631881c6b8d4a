/*
 * Loads the city catalog off the main thread and hands the cities to a callback.
 */
package app.tma.task;

import android.os.AsyncTask;

import app.tma.api.TmaApi;
import app.tma.model.City;
import app.tma.result.CitiesResult;

import com.quanenor.tma.application.App;

import java.util.ArrayList;

public class CitiesTask extends AsyncTask<Void, Void, CitiesResult> {

	public interface CitiesCallback {
		void onResult(ArrayList<City> cities);
	}
	
	private CitiesCallback callback;
	
	public CitiesTask(CitiesCallback c) {
		this.callback = c;
	}
	
	@Override
	protected CitiesResult doInBackground(Void...params) {
		// The API client is built on each run from the catalog URL held by App.
		TmaApi api = new TmaApi(App.getInstance().getCorporatesCatalogUrl());
		return api.loadCities();		
	}

	@Override
    protected void onPostExecute(CitiesResult result) {
        if (callback != null) {
            // A failed load (null) is reported as an empty list, so the callback never receives
            // null.
            callback.onResult(result == null ? new ArrayList<City>() : result.cities);
        }
    }
	
}
