/*
 * Holds a named JTS polygon built from a coordinate list, together with suggested addresses. It
 * answers point-in-polygon tests for the validator.
 */
package app.address.validation.polygon;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.impl.CoordinateArraySequence;

import java.util.List;

public class RestrictedPolygon {
    private GeometryFactory geometryFactory = new GeometryFactory();
    private Polygon polygon;
    private String name;
    private List<SuggestedAddress> suggestions;

    public RestrictedPolygon(String name, List<Coordinate> coordinates, List<SuggestedAddress> suggestions) {
        this.name = name;
        this.suggestions = suggestions;
        this.polygon = buildPolygon(coordinates);
    }

    private Polygon buildPolygon(List<Coordinate> coordinates) {
        // JTS requires the ring to be closed, with the first and last coordinates equal and at
        // least four points, or it rejects the ring. No holes are passed, so the polygon is the
        // plain outline.
        return geometryFactory.createPolygon(new LinearRing(new CoordinateArraySequence(coordinates.toArray(new Coordinate[coordinates.size()])), geometryFactory), null);
    }

    public boolean contains(double latitude, double longitude) {
        // The point uses latitude as x and longitude as y, so the stored coordinates must follow
        // the same order. JTS contains is false for a point lying exactly on the boundary.
        Point point = geometryFactory.createPoint(new Coordinate(latitude, longitude));
        return polygon.contains(point);
    }

    public String getName() {
        return name;
    }

    public List<SuggestedAddress> getSuggestions() {
        return suggestions;
    }
}
