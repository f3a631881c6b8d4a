/*
 * Holds a mutable latitude and longitude pair and converts it on demand into a new Mapbox LatLng.
 */
package app.geo;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class Coordinates {

    public double latitude = 0.0;
    public double longitude = 0.0;

    public Coordinates(double latitude, double longitude) {
        super();
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }
}
