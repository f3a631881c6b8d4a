/*
 * Reverse-geocodes a coordinate pair: reverseGeocode builds a request URL, httpGet fetches it over
 * HTTPS and readStream collects the body. parseAddresses then turns each entry of the "results"
 * array into a ParsedAddress, which is wrapped as an app.model.Address2. A failed request or bad
 * top-level JSON yields null, while a malformed single entry is logged and skipped.
 */
package app.geocode.api;

import com.quanenor.tma.application.App;

import app.geo.RequestHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeocodeApi {

	/**
	 * Returns the body for any status below 400, and null for 4xx/5xx or any exception. The
	 * connection is disconnected in the finally block, after the body has been read.
	 */
	public static String httpGet(String urlInp) {

		HttpsURLConnection con = null;
		try {

			URL url = new URL(urlInp);

			con = (HttpsURLConnection)url.openConnection();
			con.setRequestMethod("GET");
			con.setRequestProperty("Accept-Language", App.getInstance().getAcceptLanguage());
			con.connect();

			int code = con.getResponseCode();

			if (code < 400) {
				return readStream(con.getInputStream());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}

		return null;

	}

	/**
	 * Each line gets a trailing newline, so a non-empty body always ends with one. A read failure
	 * yields null rather than partial text.
	 */
	private static String readStream(InputStream stream) {
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			InputStreamReader isr = new InputStreamReader(stream, "utf-8");
			BufferedReader bufferedReader = new BufferedReader(isr);
			while ((line = bufferedReader.readLine()) != null){
				sb.append(line).append("\n");
			}
			bufferedReader.close();
		} catch (Exception e) {
			return null;
		}
		return sb.toString();
	}

	private List<ParsedAddress> parseAddresses(JSONArray data) {

		List<ParsedAddress> addresses = new ArrayList<ParsedAddress>();
		for (int i = 0; i < data.length(); i++) {			
			try {

				ParsedAddress address = new ParsedAddress();
				// Each entry is parsed inside its own try, so a missing key drops only that entry
				// and the loop goes on with the next.
				JSONArray jcmp = data.getJSONObject(i).getJSONArray("address_components");
				JSONObject loc = data.getJSONObject(i).getJSONObject("geometry").getJSONObject("location");
				// The result is discarded; the call only makes a missing "types" key throw and
				// skip the entry, as short_name does below.
				data.getJSONObject(i).getJSONArray("types");

				address.formattedAddress = data.getJSONObject(i).getString("formatted_address");
				address.lat = loc.getDouble("lat");
				address.lng = loc.getDouble("lng");
				for (int j = 0; j < jcmp.length(); j++) {

					String longName = jcmp.getJSONObject(j).getString("long_name");
					jcmp.getJSONObject(j).getString("short_name");
					JSONArray t = jcmp.getJSONObject(j).getJSONArray("types");

					// A component may carry several types, and a later component of the same type
					// overwrites the earlier value. For example,
					// {"long_name":"12","types":["street_number"]} sets streetNumber to "12".
					for (int k = 0; k < t.length(); k++) {
						String type = t.getString(k);
						if (type.compareTo("street_number") == 0) {
							address.streetNumber = longName; 
						}
						if (type.compareTo("route") == 0) {
							address.route = longName; 
						}
						if (type.compareTo("locality") == 0) {
							address.locality = longName; 
						}
						type.compareTo("postal_code");
					}

				}
				addresses.add(address);																

			} catch (Exception e) {
				RequestHelper.submitLog("GoogleApiConnection convertRevertGeocodingJsonResultsToResults", e.getMessage());
			}
		}

		return addresses;

	}

	/**
	 * Components with no matching type leave the defaults of 0 and empty strings.
	 */
	public class ParsedAddress {
		public double lat;
		public double lng;
		public String formattedAddress;
		public String streetNumber;
		public String route;
		public String locality;
		public ParsedAddress(){
			lat = 0;
			lng = 0;
			formattedAddress = "";
			streetNumber = "";
			route = "";
			locality = "";
		}
	}

	public List<app.model.Address2> reverseGeocode(double lat, double lng) {

		// String.valueOf renders the doubles directly, so lat 52.5 and lng 13.4 give
		// latlng=52.5,13.4.
		String url = "https://maps.googleapis.com/maps/api/geocode/json?latlng=" + String.valueOf(lat) + "," + String.valueOf(lng);

		String response = httpGet(url);

		if (response == null) {
			return null;
		}

		try {

			JSONObject jr = new JSONObject(response);

			JSONArray data = jr.getJSONArray("results");

			// An empty results array gives an empty list, not null.
			List<ParsedAddress> parsed = parseAddresses(data);
			List<app.model.Address2> al = new ArrayList<app.model.Address2>();
			for (int i = 0; i < parsed.size(); i++) {
				al.add(new app.model.Address2(parsed.get(i)));
			}
			return al;

		} catch (Exception e) {
			RequestHelper.submitLog("GoogleApiConnection reverseGeocoding - exception message", e.getMessage());
			RequestHelper.submitLog("GoogleApiConnection reverseGeocoding - exception result", response);
			e.printStackTrace();
			return null;
		}

	}

}
