/*
 * Tests an address against restricted polygons and remembers the first polygon that rejected it,
 * so suggestions can be fetched after a failed check. Call isAllowed before getSuggestions,
 * because each isAllowed call clears the previous match.
 */
package app.address.validation;

import android.util.Log;

import app.address.validation.polygon.RestrictedPolygon;
import app.address.validation.polygon.SuggestedAddress;
import app.model.Address2;

import java.util.List;

public class AddressValidator {
    private List<RestrictedPolygon> polygons = null;
    private RestrictedPolygon matchedPolygon = null;

    public List<SuggestedAddress> getSuggestions() {
        if (matchedPolygon == null) {
            return null;
        }

        return matchedPolygon.getSuggestions();
    }

    public boolean isAllowed(Address2 address) {
        // Cleared first so that getSuggestions returns null after any check that does not end in a
        // match, including the early returns below.
        matchedPolygon = null;

        if (address == null) {
            return true;
        }

        // addresses from source 5 are never checked against the polygons
        if (address.source == 5) {
            return true;
        }

        if (polygons == null) {
            return true;
        }

        // Polygons are tested in list order and the first one containing the point wins; later
        // polygons are not examined.
        for (RestrictedPolygon polygon : polygons) {
            if (polygon.contains(address.latitude, address.longitude)) {
                matchedPolygon = polygon;
                Log.w("AddressValidator", "Address is in restricted polygon: " + matchedPolygon.getName());
                return false;
            }
        }

        return true;
    }

    public void setPolygons(List<RestrictedPolygon> polygons) {
        this.polygons = polygons;
    }
}
