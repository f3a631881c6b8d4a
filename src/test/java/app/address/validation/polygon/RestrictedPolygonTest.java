package app.address.validation.polygon;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.geo.RoutePresets;

public class RestrictedPolygonTest {

    @Test
    public void containsPointsInsideThePresetOnly() {
        RestrictedPolygon square = RoutePresets.marketSquareRoute();
        // contains takes latitude first, then longitude.
        assertTrue(square.contains(51.110000, 17.032000));
        // The suggested address lies just west of the square.
        SuggestedAddress suggestion = square.getSuggestions().get(0);
        // The suggestion is offered instead of the restricted address, so it must lie outside the
        // square.
        assertFalse(square.contains(suggestion.getLatitude(), suggestion.getLongitude()));
        // Latitude and longitude swapped must not match.
        assertFalse(square.contains(17.032000, 51.110000));
    }
}
