/*
 * Keeps the most recent device location in an eagerly created singleton and fetches it from the
 * fused location provider on request. requestLocation updates the cache only when the provider
 * returns a location. It still hands every success result to the caller's listener, null included.
 * setLastLocation lets other code overwrite the cache directly.
 */
package app.geo;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.quanenor.tma.application.App;

public class LocationHelper {

    private Location lastLocation = null;
    private FusedLocationProviderClient locationClient = null;

    /**
     * Created when the class loads, so App.getInstance() must already return an instance with a
     * context by the first access.
     */
    private static final LocationHelper instance = new LocationHelper();

    public static LocationHelper getInstance() {
        return instance;
    }

    private LocationHelper() {

        locationClient = LocationServices.getFusedLocationProviderClient(App.getInstance().getApplicationContext());
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(Location location) {
        lastLocation = location;
    }

    public void requestLocation(final OnSuccessListener<Location> callback) {

        try {
            locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        Log.d("LocationManagerWrapper", "location " + location.toString());
                        lastLocation = location;
                    } else {
                        Log.d("LocationManagerWrapper", "location null");
                    }
                    if (callback != null) {
                        callback.onSuccess(location);
                    }

                }
            });
        } catch (SecurityException e) {
            // Thrown when location permission is missing; the caller still receives null, here
            // synchronously.
            Log.d("LocationManagerWrapper", "security exception: " + e.getMessage());
            if (callback != null) {
                callback.onSuccess(null);
            }
        } catch (Exception e) {
            Log.d("LocationManagerWrapper", "exception: " + e.getMessage());
            if (callback != null) {
                callback.onSuccess(null);
            }
        }

    }

}
