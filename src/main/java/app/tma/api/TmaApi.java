/*
 * Talks to the catalog service under a base URL. sendUserAction posts a JSON action record and
 * reports success by status code, and loadCities fetches the list of cities with their corporates.
 * Both return null on any failure, so callers must treat null as an error.
 */
package app.tma.api;

import app.core.data.remote.net.http.HttpClient;
import app.core.data.remote.net.http.HttpClientImpl;

import app.tma.model.City;
import app.tma.model.Corporate;
import app.tma.result.ActionResult;
import app.tma.result.CitiesResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TmaApi {
	private HttpClient http = null;
	private String baseUrl = null;
		
	public TmaApi(String base_url) {
		this.baseUrl = base_url;
		this.http = new HttpClientImpl();
	}
	
	public ActionResult sendUserAction(String phone, long corporateId, String action) {
		
		String url = this.baseUrl + "/tma/api/user-actions";
		
		JSONObject pkg = new JSONObject();
		try {
			pkg.put("phoneNumber", phone);
			pkg.put("corporateId", corporateId);
			pkg.put("action", action);
		} catch (Exception e) {
			return null;
		}
		
		String content = pkg.toString();
		
		// Only an exact 200 counts. The result's status is then set to -1, the value
		// SendActionTask reads as success, replacing the default -2.
		if (http.post(url, content) == 200) {
			ActionResult result = new ActionResult();
			result.status = -1;
			return result;
		}
		
		return null;
		
	}
	
	public CitiesResult loadCities() {
		
		String url = this.baseUrl + "/tma/api/cities";
		
		String response = http.get(url, "");
		if (response != null) {
			
			try {
				
				CitiesResult result = new CitiesResult();
				
				// The response must be a top-level JSON array. Any missing or mistyped key in any
				// city or corporate aborts the whole load and returns null, rather than skipping
				// that entry.
				JSONArray data = new JSONArray(response);
				for (int i = 0; i < data.length(); i++) {
					JSONObject jc = data.getJSONObject(i);
					City c = new City();
					// the id is required but not kept
					jc.getLong("id"); 
					c.name = jc.getString("name");
					c.lat = jc.getDouble("lat");
					c.lng = jc.getDouble("lng");
					c.active = jc.getBoolean("active");
					c.maxDistance = jc.getInt("maxDistance");
					JSONArray jcorps = jc.getJSONArray("corporates");
					for (int j = 0; j < jcorps.length(); j++) {
						JSONObject jcorp = jcorps.getJSONObject(j);
						Corporate co = new Corporate();
						co.id = jcorp.getLong("id");
						co.name = jcorp.getString("name");
						co.phoneNumberMain = jcorp.getString("phoneNumberMain");
						co.phoneNumberSecondary = jcorp.getString("phoneNumberSecondary");
						co.tariffDay = jcorp.getDouble("tariffDay");
						// the night tariff is required but not kept
						jcorp.getDouble("tariffNight");
						co.active = jcorp.getBoolean("active");
						// Corporates are kept in response order under their city.
						c.corporates.add(co);
					}
					result.cities.add(c);
				}
				
				return result;
				
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}

		}
		
		return null;
		
	}

}
