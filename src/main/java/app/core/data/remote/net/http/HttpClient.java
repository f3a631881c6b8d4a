package app.core.data.remote.net.http;

import java.util.HashMap;

/**
 * Blocking HTTP calls; every method answers null (or -1 for post) when the request fails.
 */
public interface HttpClient {

    /** Posts a JSON body and returns the HTTP status. */
    int post(String url, String json);

    /** Posts a JSON body and returns the reply body when the status is 200. */
    String postJson(String url, String json);

    /** Returns the body when the status is 200; a non-empty authorization is sent as that header. */
    String get(String url, String authorization);

    /** Posts a form with basic authentication and returns the body when the status is 2xx. */
    String postForm(String url, HashMap<String, String> params, String user, String password);
}
