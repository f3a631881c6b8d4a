/*
 * Stand-in for the geocoding services the app calls, on 127.0.0.1:8474, over the address list in
 * stubs/data/geocoder/addresses.json:
 * - the city geocoder read by CityGeocodeApi (setting city_geocoder_url = http://127.0.0.1:8474/city/):
 *   GET /city/search?text=&lat=&lng= and GET /city/reverse?lat=&lng=, each answering a JSON array of
 *   {latitude, longitude, street, houseNumber, label, postalCode, venue};
 * - a Pelias-like geocoder read by GeocodeClient (login session hash = http://127.0.0.1:8474/pelias/):
 *   GET /pelias/autocomplete?text=&focus.point.lat=&focus.point.lon=&layers=&size= and
 *   GET /pelias/reverse?point.lat=&point.lon=&layers=&size=, answering {features:[...]}.
 * Text matching: every word of the query must start a word of the address (case and accents
 * ignored); a number in the query must start the house number. Results are ranked by exact house
 * number, then by distance from the focus point. Reverse lookups return the nearest addresses
 * within 1 km.
 */
package stubs.geocoder;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.Http;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeocoderServer {
    public static final int PORT = 8474;
    private static final double REVERSE_RADIUS_METERS = 1000;
    private static GeocoderServer running;

    private final HttpServer server;
    private final List<Entry> addresses;

    static class Entry {
        String street, houseNumber, postalCode, city, venue;
        double lat, lng;
    }

    public static synchronized GeocoderServer startDefault() {
        if (running == null) {
            try {
                running = new GeocoderServer(PORT);
            } catch (IOException e) {
                throw new IllegalStateException("geocoder stand-in cannot start on port " + PORT, e);
            }
        }
        return running;
    }

    private GeocoderServer(int port) throws IOException {
        addresses = Arrays.asList(new Gson().fromJson(new InputStreamReader(
                GeocoderServer.class.getResourceAsStream("/geocoder/addresses.json"), StandardCharsets.UTF_8), Entry[].class));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/city/search", ex -> reply(ex, citySearch(Http.query(ex))));
        server.createContext("/city/reverse", ex -> reply(ex, cityReverse(Http.query(ex))));
        server.createContext("/pelias/autocomplete", ex -> reply(ex, peliasAutocomplete(Http.query(ex))));
        server.createContext("/pelias/reverse", ex -> reply(ex, peliasReverse(Http.query(ex))));
        server.start();
    }

    // --- city geocoder ---

    private List<Map<String, Object>> citySearch(Map<String, String> p) {
        Query q = new Query(p.get("text"));
        List<Entry> found = new ArrayList<>();
        for (Entry e : addresses) {
            if (q.matchesWords(e.street + " " + e.city + " " + e.venue) && q.matchesNumber(e)) found.add(e);
        }
        return cityRows(rank(found, q, num(p, "lat"), num(p, "lng"), 10));
    }

    private List<Map<String, Object>> cityReverse(Map<String, String> p) {
        return cityRows(nearest(num(p, "lat"), num(p, "lng"), 5));
    }

    private static List<Map<String, Object>> cityRows(List<Entry> entries) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Entry e : entries) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("latitude", e.lat);
            row.put("longitude", e.lng);
            row.put("street", e.street);
            row.put("houseNumber", e.houseNumber);
            row.put("label", e.city);
            row.put("postalCode", e.postalCode);
            row.put("venue", e.venue);
            rows.add(row);
        }
        return rows;
    }

    // --- Pelias-like geocoder ---

    private Map<String, Object> peliasAutocomplete(Map<String, String> p) {
        // Unlike Pelias, which rejects a missing or empty text with a 400 error, this stub answers
        // 200 with an empty feature collection, because a query without words matches nothing.
        Query q = new Query(p.get("text"));
        List<String> layers = layers(p);
        double lat = num(p, "focus.point.lat"), lng = num(p, "focus.point.lon");
        List<Map<String, Object>> features = new ArrayList<>();
        List<Entry> matched = new ArrayList<>();
        for (Entry e : addresses) {
            if (q.matchesWords(e.street + " " + e.city) && q.matchesNumber(e)) matched.add(e);
        }
        if (layers.contains("address")) {
            for (Entry e : rank(matched, q, lat, lng, Integer.MAX_VALUE)) features.add(feature("address", e, e.street + " " + e.houseNumber));
        }
        if (layers.contains("venue")) {
            List<Entry> venues = new ArrayList<>();
            for (Entry e : addresses) {
                if (!e.venue.isEmpty() && q.matchesWords(e.venue + " " + e.street + " " + e.city) && q.matchesNumber(e)) venues.add(e);
            }
            for (Entry e : rank(venues, q, lat, lng, Integer.MAX_VALUE)) features.add(feature("venue", e, e.venue));
        }
        if (layers.contains("street")) {
            List<String> streets = new ArrayList<>();
            for (Entry e : rank(matched, q, lat, lng, Integer.MAX_VALUE)) {
                if (streets.contains(e.street)) continue;
                streets.add(e.street);
                Map<String, Object> f = feature("street", e, e.street);
                ((Map<String, Object>) f.get("properties")).remove("housenumber");
                features.add(f);
            }
        }
        if (layers.contains("locality")) {
            Map<String, List<Entry>> cities = new LinkedHashMap<>();
            for (Entry e : addresses) {
                if (q.matchesWords(e.city)) cities.computeIfAbsent(e.city, c -> new ArrayList<>()).add(e);
            }
            for (List<Entry> inCity : cities.values()) {
                Entry centre = new Entry();
                centre.city = inCity.get(0).city;
                for (Entry e : inCity) {
                    centre.lat += e.lat / inCity.size();
                    centre.lng += e.lng / inCity.size();
                }
                features.add(feature("locality", centre, centre.city));
            }
        }
        return features(features.subList(0, Math.min(features.size(), (int) num(p, "size", 10))));
    }

    private Map<String, Object> peliasReverse(Map<String, String> p) {
        List<Map<String, Object>> features = new ArrayList<>();
        // Only the address layer is served here. Pelias reverse also returns venues, streets and
        // localities when those layers are asked for, but this stub gives an empty list for them.
        if (layers(p).contains("address")) {
            // A missing or unparsable point.lat or point.lon is read as 0 here, where Pelias
            // rejects the request.
            for (Entry e : nearest(num(p, "point.lat"), num(p, "point.lon"), (int) num(p, "size", 10))) {
                features.add(feature("address", e, e.street + " " + e.houseNumber));
            }
        }
        return features(features);
    }

    private static Map<String, Object> feature(String layer, Entry e, String name) {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("layer", layer);
        props.put("source", "quanenor");
        props.put("name", name);
        if (e.street != null) {
            props.put("housenumber", e.houseNumber);
            props.put("street", e.street);
            props.put("postalcode", e.postalCode);
        }
        props.put("locality", e.city);
        props.put("county", e.city);
        props.put("label", name.equals(e.city) ? e.city : name + ", " + e.city);
        Map<String, Object> geometry = new LinkedHashMap<>();
        geometry.put("type", "Point");
        geometry.put("coordinates", Arrays.asList(e.lng, e.lat));
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("type", "Feature");
        f.put("geometry", geometry);
        f.put("properties", props);
        return f;
    }

    private static Map<String, Object> features(List<Map<String, Object>> features) {
        // The body holds only type and features. Pelias also sends geocoding metadata and a bbox.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("type", "FeatureCollection");
        body.put("features", features);
        return body;
    }

    private static List<String> layers(Map<String, String> p) {
        String layers = p.get("layers");
        return Arrays.asList((layers == null ? "address,street,venue,locality" : layers).split(","));
    }

    // --- matching and ranking ---

    private static final class Query {
        final List<String> words = new ArrayList<>();
        String number;

        Query(String text) {
            for (String token : normalize(text).split("[\\s,]+")) {
                if (token.isEmpty()) continue;
                if (Character.isDigit(token.charAt(0))) {
                    if (number == null) number = token;
                } else {
                    words.add(token);
                }
            }
        }

        boolean matchesWords(String text) {
            if (words.isEmpty()) return false;
            List<String> targets = Arrays.asList(normalize(text).split("[\\s,]+"));
            for (String word : words) {
                boolean found = false;
                for (String target : targets) found |= target.startsWith(word);
                if (!found) return false;
            }
            return true;
        }

        boolean matchesNumber(Entry e) {
            return number == null || normalize(e.houseNumber).startsWith(number);
        }

        boolean exactNumber(Entry e) {
            return number != null && normalize(e.houseNumber).equals(number);
        }
    }

    private static List<Entry> rank(List<Entry> entries, Query q, double lat, double lng, int size) {
        List<Entry> sorted = new ArrayList<>(entries);
        sorted.sort(Comparator.comparing((Entry e) -> !q.exactNumber(e)).thenComparingDouble(e -> distance(lat, lng, e.lat, e.lng)));
        return sorted.subList(0, Math.min(size, sorted.size()));
    }

    private List<Entry> nearest(double lat, double lng, int size) {
        List<Entry> near = new ArrayList<>();
        for (Entry e : addresses) {
            if (distance(lat, lng, e.lat, e.lng) <= REVERSE_RADIUS_METERS) near.add(e);
        }
        near.sort(Comparator.comparingDouble(e -> distance(lat, lng, e.lat, e.lng)));
        return near.subList(0, Math.min(size, near.size()));
    }

    static String normalize(String text) {
        if (text == null) return "";
        String plain = Normalizer.normalize(text.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.replace('ł', 'l').replace(".", "");
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // --- HTTP ---

    private static double num(Map<String, String> p, String key) {
        return num(p, key, 0);
    }

    private static double num(Map<String, String> p, String key, double fallback) {
        try {
            return Double.parseDouble(p.get(key));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static void reply(HttpExchange ex, Object body) throws IOException {
        Http.json(ex, 200, new Gson().toJson(body));
    }
}
