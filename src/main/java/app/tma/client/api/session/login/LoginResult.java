package app.tma.client.api.session.login;

import app.core.data.remote.api.result.ApiResult;
import app.model.Address2;
import app.model.AppConfig;
import app.model.GeoPoint;
import app.model.SavedItem;

import java.util.ArrayList;

/**
 * The login reply: the user's corporates, open orders (GeoPoint keys: latitude is the order id,
 * longitude the licence), saved items, address history and profile. status routes the home
 * screen (2 advanced, 3 the locally chosen mode); code 2 means the credentials were refused.
 */
public class LoginResult extends ApiResult {
    public ArrayList<AppConfig> corporates = new ArrayList<>();
    public long serverTime;
    public ArrayList<GeoPoint> orderKeys = new ArrayList<>();
    public ArrayList<SavedItem> savedItems = new ArrayList<>();
    public ArrayList<Address2> hotelAddresses = new ArrayList<>();
    public String userLogin = "", userPassword = "", userEmail = "";
    public String sessionToken;
    public boolean termsAccepted;
    private String sessionHash = "";
    /**
     * A reply without a status keeps 1, which takes neither of the routes 2 or 3.
     */
    private int status = 1;

    /**
     * The base URL of the address search service for this session.
     */
    public String getAddressSearchUrl() {
        // The URL is held in the sessionHash field.
        return sessionHash;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Stores the server's settings of each corporate into its config, so the feature getters
     * read them from now on.
     */
    public void saveSession() {
        // Must run before the feature getters are read; an empty corporate list changes nothing.
        for (AppConfig corporate : corporates) {
            corporate.applyOverrides();
        }
    }
}
