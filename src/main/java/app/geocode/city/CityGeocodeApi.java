/*
 * Builds a query path, prefixes it with the corporate's city geocoder base URL, downloads it
 * through GeocodeClient and turns each RawAddress of the JSON array into an Address2, keeping the
 * server's order. An empty base URL gives null without any request.
 */
package app.geocode.city;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.quanenor.tma.application.App;

import app.client.core.base.util.text.QueryHelper;
import app.core.client.service.geocode.model.RawAddress;
import app.model.Address2;
import geocoding.GeocodeClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the city geocoder at the corporate setting city_geocoder_url. Both lookups answer a
 * JSON array of RawAddress, best match first, and return null when the request fails.
 */
public class CityGeocodeApi {

    public List<Address2> search(String text, double latitude, double longitude) {
        // The text is URL-encoded, and a null text becomes an empty parameter; the coordinates use
        // Java's default double text, e.g. 52.1 gives "52.1".
        return request("search?text=" + QueryHelper.encode(text) + "&lat=" + latitude + "&lng=" + longitude);
    }

    public List<Address2> reverseGeocode(double latitude, double longitude) {
        return request("reverse?lat=" + latitude + "&lng=" + longitude);
    }

    private List<Address2> request(String params) {
        String base = App.getInstance().getCityGeocoderUrl();
        if (TextUtils.isEmpty(base)) {
            return null;
        }
        String response = GeocodeClient.download(base + params);
        if (response == null) {
            return null;
        }
        try {
            List<Address2> result = new ArrayList<>();
            // A reply of "[]" gives an empty list, whereas a parse error is caught below and gives
            // null, so callers can tell no match from failure.
            for (RawAddress address : new Gson().fromJson(response, RawAddress[].class)) {
                result.add(new Address2(address));
            }
            return result;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }
}
