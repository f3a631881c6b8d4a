/*
 * Adapts the city geocoding client to the provider contract. A null reverse-geocode answer becomes
 * an empty list, while search answers are passed through as they are.
 */
package app.address.lookup.provider;

import android.content.Context;

import app.geocode.city.CityGeocodeApi;
import app.model.Address2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CityAddressProvider implements AddressProvider {
    protected CityGeocodeApi source = new CityGeocodeApi();

    public CityAddressProvider(Context context, Locale locale) {

    }

    @Override
    public List<Address2> findNearby(double latitude, double longitude) {
        List<Address2> result = source.reverseGeocode(latitude, longitude);
        return result != null ? result : new ArrayList<>();
    }

    @Override
    public List<Address2> findByName(String streetName, double latitude, double longitude) {
        // Unlike findNearby, the client's answer is returned unchanged, so a null from search
        // reaches the caller.
        return source.search(streetName, latitude, longitude);
    }
}
