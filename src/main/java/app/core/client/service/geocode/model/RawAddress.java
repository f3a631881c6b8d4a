package app.core.client.service.geocode.model;

/**
 * One address as the city geocoder returns it; fields missing from a reply stay empty.
 */
public class RawAddress {
    /**
     * Coordinates default to 0, so a reply without them gives the point 0,0.
     */
    public double latitude = 0;
    public double longitude = 0;
    public String street = "";
    public String houseNumber = "";
    public String label = "";
    public String postalCode = "";
    public String venue = "";
}
