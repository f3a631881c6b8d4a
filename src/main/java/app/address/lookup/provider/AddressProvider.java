/*
 * Contract that every lookup backend implements: a search by name near a point, and a reverse
 * lookup of a point.
 */
package app.address.lookup.provider;

import app.model.Address2;

import java.util.List;

public interface AddressProvider {
    List<Address2> findByName(String name, double latitude, double longitude);

    List<Address2> findNearby(double latitude, double longitude);
}
