/*
 * Queries an address search service over HTTP and turns the returned feature list into Place
 * objects. search builds an autocomplete request whose sources, layers and size depend on whether
 * the query holds a house number. It then downloads the response, parses the features, reorders
 * them with sortPlaces and keeps the first five. reverse asks for one address near a point and
 * returns the parsed places unsorted. Both methods read the host from App and return null instead
 * of throwing when the download, the JSON or the parsing fails.
 */
package geocoding;

import android.text.TextUtils;

import app.client.core.base.util.text.QueryHelper;
import com.quanenor.tma.application.App;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeocodeClient {

	/**
	 * One parsed feature. Fields start at 0.0 or an empty string, so a property missing from the
	 * response keeps that default. Because layer is never null, sortPlaces can call equals on it.
	 */
	public class Place {
		public double latitude = 0.0;
		public double longitude = 0.0;
		public String layer = "";
		public String name = "";
		public String houseNumber = "";
		public String street = "";
		public String county = "";
		public String locality = "";
		public String label = "";
	};

	/**
	 * Filled by search with at most five sorted places.
	 */
	public class SearchResult {
		public ArrayList<Place> places = new ArrayList<Place>();
	};

	public class ReverseResult {
		public ArrayList<Place> places = new ArrayList<Place>();
	};
	
	/**
	 * Reads the whole stream as UTF-8 and appends a newline after every line, the last one
	 * included, so a single line "abc" comes back as "abc\n". Any read error yields null instead
	 * of partial text.
	 */
	private static String readStream(InputStream is) {
		StringBuilder sb = new StringBuilder();
	    BufferedReader reader;
	    try {
	        reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
	        String line = null;
	        while ((line = reader.readLine()) != null) {
	            sb.append(line).append("\n");
	        }
	        reader.close();
	    } catch (Exception e) {
	    	return null;
	    }

	    return sb.toString();
	}
	
	/**
	 * Returns the body for status codes below 400. For 400 and above, or for any exception, which
	 * is only printed, it returns null.
	 */
	public static String download(String url) {
		HttpURLConnection connection = null;
		try {
            URL server = new URL(url);
            connection = (HttpURLConnection) server.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept-Language", App.getInstance().getAcceptLanguage());
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode < 400) {
            	// readStream is evaluated before the finally block runs, so the body is fully read
            	// before disconnect closes the connection.
            	return readStream(connection.getInputStream());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
		return null;
	}
	
	/**
	 * Turns each feature into a Place, taking coordinates from geometry and text fields from
	 * properties when present. A missing geometry, coordinates or properties object, or a value of
	 * the wrong type, aborts the whole batch and returns null, so places already parsed are
	 * dropped.
	 */
	private ArrayList<Place> parsePlaces(JSONArray features) {
		ArrayList<Place> places = new ArrayList<Place>();
		try {
			for (int i=0; i<features.length(); i++) {
				Place place = new Place();
				JSONObject feature = features.getJSONObject(i);
				JSONObject geometry = feature.getJSONObject("geometry");
				JSONArray coordinates = geometry.getJSONArray("coordinates");
				// Coordinates come in longitude, latitude order, so [10.75, 59.91] gives longitude
				// 10.75 and latitude 59.91. Any other length leaves both at 0.0.
				if (coordinates.length() == 2) {
					place.latitude = coordinates.getDouble(1);
					place.longitude = coordinates.getDouble(0);
				}
				JSONObject prop = feature.getJSONObject("properties");
				String source = null;
				if (prop.has("source"))
					source = prop.getString("source");
				if (prop.has("layer")) {
					String layer = prop.getString("layer");
					place.layer = layer;
				}
				if (prop.has("name"))
					place.name = prop.getString("name");
				if (prop.has("housenumber"))
					place.houseNumber = prop.getString("housenumber");
				if (prop.has("street"))
					place.street = prop.getString("street");
				if (prop.has("postalcode")) {
					String zip = prop.getString("postalcode");
				}
				if (prop.has("county"))
					place.county = prop.getString("county");
				if (prop.has("country")) {
					String country = prop.getString("country");
				}
				if (prop.has("region")) {
					String region = prop.getString("region");
				}
				// village is read only when locality is absent, so a locality that is present but
				// empty still wins.
				if (prop.has("locality")) {
					place.locality = prop.getString("locality");
				}
				else {
					if (prop.has("village")) {
						place.locality = prop.getString("village");
					}
				}
				if (prop.has("neighbourhood")) {
					String neighborhood = prop.getString("neighbourhood");
				}
				if (prop.has("label")) {
					place.label = prop.getString("label");
				}
				
				// A venue is kept only if both name and street are non-empty. Every other layer,
				// including an absent one (""), is always kept.
				if (place.layer.equals("venue")) {
					if (!place.name.isEmpty() && !place.street.isEmpty())
					{
						places.add(place);
					}
				}
				else {
					places.add(place);
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return places;
	}
	
	/**
	 * Sorts the given list in place and returns that same list. Collections.sort is stable, so
	 * places the comparator ties keep the server's order.
	 */
	private ArrayList<Place> sortPlaces(ArrayList<Place> places, String searchString) {
		ArrayList<Place> result = places;
		// Whether parseHouseNumber finds a house number in the query decides which of the two
		// orderings below applies.
		boolean searchHouseNumber = QueryHelper.parseHouseNumber(searchString) != null;
		Collections.sort(result, (x, y) -> {
			boolean x_hasHouseNumber = !TextUtils.isEmpty(x.houseNumber);
			boolean y_hasHouseNumber = !TextUtils.isEmpty(y.houseNumber);
			boolean x_isStreet = x.layer.equals("venue");
			boolean y_isStreet = y.layer.equals("venue");
			boolean x_isLocality = x.layer.equals("county") || x.layer.equals("locality");
			boolean y_isLocality = y.layer.equals("county") || y.layer.equals("locality");
	        // In house-number mode places rank, in turn: with a house number, then venue layer,
	        // then outside the county and locality layers. For example, an address with number 12,
	        // a venue without one and a locality come out in that order.
	        if (searchHouseNumber) {
	        	// the query contains a house number
	        	if (x_hasHouseNumber && !y_hasHouseNumber) {
	        		return -1;
	        	}
	        	if (!x_hasHouseNumber && y_hasHouseNumber) {
	        		return 1;
	        	}
	        	if (x_isStreet && !y_isStreet) {
	        		return -1;
	        	}
	        	if (!x_isStreet && y_isStreet) {
	        		return 1;
	        	}
	        	if (x_isLocality && !y_isLocality) {
	        		return 1;
	        	}
	        	if (!x_isLocality && y_isLocality) {
	        		return -1;
	        	}
	        	return 0;
	        }
	        else {
	        	// the query has no house number: localities first
	        	if (x_isLocality && !y_isLocality) {
	        		return -1;
	        	}
	        	if (!x_isLocality && y_isLocality) {
	        		return 1;
	        	}
	        	if (x_isStreet && !y_isStreet) {
	        		return 1;
	        	}
	        	if (!x_isStreet && y_isStreet) {
	        		return -1;
	        	}
	        	if (x_hasHouseNumber && !y_hasHouseNumber) {
	        		return 1;
	        	}
	        	if (!x_hasHouseNumber && y_hasHouseNumber) {
	        		return -1;
	        	}
	        	return 0;
	        }
	    });
		return result;
	}
	
	/**
	 * Builds an autocomplete query biased toward the given point and returns up to five sorted
	 * places. It returns null if the download, the JSON or the place parsing fails. An empty
	 * feature list gives a result with no places, not null.
	 */
	public SearchResult search(String searchString, double lat, double lon) {
		String params = "autocomplete?"
				+ "text=" + QueryHelper.encode(searchString)
					+ "&focus.point.lat=" + lat
					+ "&focus.point.lon=" + lon;
		String pelias_data_source = "quanenor,tiskelpoi,osm";
		// With a house number, the request is narrowed to the address, street and venue layers
		// with five results. Otherwise whosonfirst is added as a source, the locality and county
		// layers are allowed, and forty results are fetched before the cap of five below.
		if (QueryHelper.parseHouseNumber(searchString) != null) {
			params += "&sources=" + pelias_data_source;
			params += "&layers=address,street,venue";
			params += "&size=5";
		}
		else {
			params += "&sources=" + pelias_data_source + ",whosonfirst";
			params += "&layers=street,venue,locality,county";
			params += "&size=40";
		}
		String host = App.getInstance().getAddressSearchUrl();
		String url = host + params;
		String response = download(url);
		if (response == null) {
			return null;
		}
		try {
			JSONObject jsonRes = new JSONObject(response);
			SearchResult result = new SearchResult();
			ArrayList<Place> places = parsePlaces(jsonRes.getJSONArray("features"));
			if (places == null) {
				return null;
			}
			places = sortPlaces(places, searchString);
			// 5 items max in the response
			for (int i=0; i<places.size(); i++) {
				if (i==5) {
					break;
				}
				result.places.add(places.get(i));
			}
			return result;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Asks for one address near the point and returns the parsed places with no sorting or cap. It
	 * returns null on any failure.
	 */
	public ReverseResult reverse(double lat, double lon) {
		String params = "reverse?"
				+ "&point.lat=" + String.valueOf(lat)
					+ "&point.lon=" + String.valueOf(lon);
		String pelias_data_source = "quanenor,tiskelpoi,osm";
		params += "&sources=" + pelias_data_source;
		params += "&layers=address";
		params += "&size=1";
		String host = App.getInstance().getAddressSearchUrl();
		String url = host + params;
		String response = download(url);
		if (response == null) {
			return null;
		}
		try {
			JSONObject jsonRes = new JSONObject(response);
			ReverseResult result = new ReverseResult();
			ArrayList<Place> places = parsePlaces(jsonRes.getJSONArray("features"));
			if (places == null) {
				return null;
			}
			result.places = places;
			return result;
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}
	
}
