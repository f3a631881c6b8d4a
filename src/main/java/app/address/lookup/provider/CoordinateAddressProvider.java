/*
 * Adapts the general geocoding client for reverse lookups only. Name searches return a new empty
 * list without contacting the client.
 */
package app.address.lookup.provider;

import android.content.Context;

import app.geocode.api.GeocodeApi;
import app.model.Address2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CoordinateAddressProvider implements AddressProvider {
    private GeocodeApi source = new GeocodeApi();

    public CoordinateAddressProvider(Context context, Locale locale) {

    }

    @Override
    public List<Address2> findNearby(double latitude, double longitude) {
        List<Address2> result = source.reverseGeocode(latitude, longitude);
        // A null answer from the client becomes an empty list, so callers can iterate the result
        // without a null check.
        return result != null ? result : new ArrayList<>();
    }

    @Override
    public List<Address2> findByName(String streetName, double latitude, double longitude) {
        return new ArrayList<>();
    }
}
