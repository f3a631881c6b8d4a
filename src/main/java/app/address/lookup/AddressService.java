/*
 * Chooses one geocoding backend when it is constructed and forwards both kinds of lookup to it.
 * Callers then use one object whatever the source is. The provider stays the same for the life of
 * the instance, and each call returns whatever that provider returns.
 */
package app.address.lookup;

import com.quanenor.tma.application.App;

import app.address.lookup.provider.AddressProvider;
import app.address.lookup.provider.CityAddressProvider;
import app.address.lookup.provider.CoordinateAddressProvider;
import app.address.lookup.provider.MapAddressProvider;
import app.model.Address2;

import java.util.List;
import java.util.Locale;

public class AddressService {
    protected AddressProvider provider = null;

    /**
     * Source 2 selects the city provider and 3 the coordinate provider. Any other value, including
     * 0 or a negative number, selects the map provider. Every branch passes the application
     * context taken from the App singleton.
     */
    public AddressService(int source) {
        switch (source) {
            case 2:
                provider = new CityAddressProvider(App.getInstance().getApplicationContext(), new Locale("pl_PL"));
                break;
            case 3:
                provider = new CoordinateAddressProvider(App.getInstance().getApplicationContext(), new Locale("pl_PL"));
                break;
            default:
                provider = new MapAddressProvider(App.getInstance().getApplicationContext(), new Locale("pl_PL"));
                break;
        }
    }

    public List<Address2> findByName(String streetName, double latitude, double longitude) {
        // Returns null only when the protected provider field has been cleared, because the
        // constructor assigns a provider on every path.
        return provider == null ? null : provider.findByName(streetName, latitude, longitude);
    }

    public List<Address2> findNearby(double latitude, double longitude) {
        return provider == null ? null : provider.findNearby(latitude, longitude);
    }
}
