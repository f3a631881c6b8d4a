/*
 * Builds fixed restricted areas, each a closed ring of points plus the addresses suggested for it,
 * and allRoutes gathers them into one list. Every call creates new lists and objects, so a caller
 * that changes a result does not affect later calls.
 */
package app.geo;

import app.address.validation.polygon.RestrictedPolygon;
import app.address.validation.polygon.SuggestedAddress;
import org.locationtech.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to retrieve preset routes.
 */

public class RoutePresets {

    /**
     * The last point repeats the first to close the ring. Each Coordinate puts the value matching
     * the addresses' latitude first (x) and longitude second (y), so any point tested against the
     * ring must use that order.
     */
    public static RestrictedPolygon airportRoute() {

        List<Coordinate> airportRoutePolygon = new ArrayList<>();
        airportRoutePolygon.add(new Coordinate(54.348950, 18.653119));
        airportRoutePolygon.add(new Coordinate(54.348443, 18.656136));
        airportRoutePolygon.add(new Coordinate(54.347699, 18.655444));
        airportRoutePolygon.add(new Coordinate(54.348243, 18.652451));
        airportRoutePolygon.add(new Coordinate(54.348950, 18.653119));

        List<SuggestedAddress> addresses = new ArrayList<>();

        SuggestedAddress address = new SuggestedAddress();
        address.setName("Ławnicza");
        address.setCity("Gdańsk");
        // The street is copied from the name, so the two stay equal for these entries.
        address.setStreet(address.getName());
        address.setHouseNumber("3");
        address.setLatitude(54.348);
        address.setLongitude(18.652171);
        addresses.add(address);

        address = new SuggestedAddress();
        address.setName("Piwna");
        address.setCity("Gdańsk");
        address.setStreet(address.getName());
        address.setHouseNumber("32");
        address.setLatitude(54.349473);
        address.setLongitude(18.652747);
        addresses.add(address);

        address = new SuggestedAddress();
        address.setName("Ogarna");
        address.setCity("Gdańsk");
        address.setStreet(address.getName());
        address.setHouseNumber("6");
        address.setLatitude(54.347117);
        address.setLongitude(18.654465);
        addresses.add(address);

        // Both airport presets pass the same display name, so the name alone does not tell them
        // apart.
        return new RestrictedPolygon("Lotnisko Gdańsk", airportRoutePolygon, addresses);
    }

    /**
     * The ring has five distinct corners, with the first repeated last to close it, and comes with
     * four suggested addresses.
     */
    public static RestrictedPolygon airportTerminalRoute() {

        List<Coordinate> airportRoutePolygon = new ArrayList<>();
        airportRoutePolygon.add(new Coordinate(54.384309, 18.462743));
        airportRoutePolygon.add(new Coordinate(54.382900, 18.471016));
        airportRoutePolygon.add(new Coordinate(54.377448, 18.482934));
        airportRoutePolygon.add(new Coordinate(54.372986, 18.479061));
        airportRoutePolygon.add(new Coordinate(54.379165, 18.454763));
        airportRoutePolygon.add(new Coordinate(54.384309, 18.462743));

        List<SuggestedAddress> addresses = new ArrayList<>();

        SuggestedAddress address = new SuggestedAddress();
        address.setName("Lotnisko - Terminal T1");
        address.setCity("Gdańsk");
        address.setStreet(address.getName());
        // For these entries the house number is an empty string rather than null, and the street
        // equals the name.
        address.setHouseNumber("");
        address.setLatitude(54.380833);
        address.setLongitude(18.468574);
        addresses.add(address);

        address = new SuggestedAddress();
        address.setName("Lotnisko - Terminal T2");
        address.setCity("Gdańsk");
        address.setStreet(address.getName());
        address.setHouseNumber("");
        address.setLatitude(54.382655);
        address.setLongitude(18.465749);
        addresses.add(address);

        address = new SuggestedAddress();
        address.setName("Lotnisko - hotel Hampton by Hilton");
        address.setCity("Gdańsk");
        address.setStreet(address.getName());
        address.setHouseNumber("");
        address.setLatitude(54.382828);
        address.setLongitude(18.469191);
        addresses.add(address);

        address = new SuggestedAddress();
        address.setName("Lotnisko - PLL LOT s.a.");
        address.setCity("Gdańsk");
        address.setStreet(address.getName());
        address.setHouseNumber("");
        address.setLatitude(54.380912);
        address.setLongitude(18.473169);
        addresses.add(address);

        return new RestrictedPolygon("Lotnisko Gdańsk", airportRoutePolygon, addresses);
    }

    public static List<RestrictedPolygon> allRoutes() {

        // The list is ordered market square, terminal, then airportRoute, so callers that stop at
        // the first matching polygon see them in that order.
        List<RestrictedPolygon> restrictedPolygons = new ArrayList<>();
        restrictedPolygons.add(marketSquareRoute());
        restrictedPolygons.add(airportTerminalRoute());
        restrictedPolygons.add(airportRoute());
        return restrictedPolygons;
    }

    /**
     * An axis-aligned rectangle built from two latitude values and two longitude values, closed by
     * repeating the first corner.
     */
    public static RestrictedPolygon marketSquareRoute() {

        List<Coordinate> squarePolygonPoints = new ArrayList<>();
        squarePolygonPoints.add(new Coordinate(51.111190, 17.030030));
        squarePolygonPoints.add(new Coordinate(51.111190, 17.034000));
        squarePolygonPoints.add(new Coordinate(51.108800, 17.034000));
        squarePolygonPoints.add(new Coordinate(51.108800, 17.030030));
        squarePolygonPoints.add(new Coordinate(51.111190, 17.030030));

        List<SuggestedAddress> addresses = new ArrayList<>();

        SuggestedAddress address = new SuggestedAddress();
        address.setName("Plac Solny obok Guinnessa");
        address.setCity("Wrocław");
        // Unlike the airport presets, the street is set separately from the longer display name.
        address.setStreet("Plac Solny");
        address.setHouseNumber("6");
        // Both suggested points lie just outside the rectangle: 17.029010 is below its minimum of
        // 17.030030, and the next entry's 51.111285 is above its maximum of 51.111190.
        address.setLatitude(51.109832);
        address.setLongitude(17.029010);
        addresses.add(address);

        address = new SuggestedAddress();
        address.setName("Skrzyżowanie ulic św. Mikołaja i Kiełbaśniczej");
        address.setCity("Wrocław");
        address.setStreet("św. Mikołaja");
        address.setHouseNumber("7");
        address.setLatitude(51.111285);
        address.setLongitude(17.029540);
        addresses.add(address);

        return new RestrictedPolygon("Rynek Wrocław", squarePolygonPoints, addresses);
    }
}
