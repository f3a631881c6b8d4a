package app.address.validation.polygon;

import d.d.a.b.k;
import d.d.a.b.n;
import d.d.a.b.s;
import d.d.a.b.t;

import java.util.List;

/**
 * A named area built from a coordinate list, with addresses to suggest when a point falls inside
 * it.
 */
public class RestrictedPolygon {
    private k operations = new k();
    private t polygon;
    private String name;
    private List<SuggestedAddress> suggestions;

    public RestrictedPolygon(String name, List<d.d.a.b.a> coordinates, List<SuggestedAddress> suggestions) {
        this.name = name;
        this.suggestions = suggestions;
        // The polygon is built once here, so later changes to the coordinate list do not affect
        // it.
        this.polygon = buildPolygon(coordinates);
    }

    private t buildPolygon(List<d.d.a.b.a> coordinates) {
        return operations.d(new n(new d.d.a.b.w.a(coordinates.toArray(new d.d.a.b.a[coordinates.size()])), operations), null);
    }

    public boolean contains(double latitude, double longitude) {
        // The point is built with latitude first, the same order used by callers of contains.
        s oncodedPoint = operations.b(new d.d.a.b.a(latitude, longitude));
        return polygon.i(oncodedPoint);
    }

    public String getName() {
        return name;
    }

    public List<SuggestedAddress> getSuggestions() {
        return suggestions;
    }
}
