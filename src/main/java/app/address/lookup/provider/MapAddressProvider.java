/*
 * Wraps the geocoding client, turning each returned place into an address and keeping only those
 * that report a location. Both lookups follow the same loop and never return null: a null client
 * answer yields an empty list.
 */
package app.address.lookup.provider;

import android.content.Context;

import app.model.Address2;
import geocoding.GeocodeClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapAddressProvider implements AddressProvider {
    protected GeocodeClient source = new GeocodeClient();

    public MapAddressProvider(Context context, Locale locale) {

    }

    @Override
    public List<Address2> findNearby(double latitude, double longitude) {
        List<Address2> result = new ArrayList<>();

        GeocodeClient.ReverseResult reverse = source.reverse(latitude, longitude);

        if (reverse != null) {
            for (GeocodeClient.Place place : reverse.places) {
                Address2 address = new Address2(place);
                // Places whose converted address is not located are dropped. Example: a response
                // of three places where one is unlocated yields a list of two.
                if (address.isLocated()) {
                    result.add(address);
                }
            }
        }

        return result;
    }

    @Override
    public List<Address2> findByName(String name, double latitude, double longitude) {
        List<Address2> result = new ArrayList<>();

        GeocodeClient.SearchResult search = source.search(name, latitude, longitude);

        if (search != null) {
            for (GeocodeClient.Place place : search.places) {
                Address2 address = new Address2(place);
                if (address.isLocated()) {
                    result.add(address);
                }
            }
        }

        return result;
    }
}
