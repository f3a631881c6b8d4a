/*
 * Plain data holder for one suggested address, read and written through getters and setters. It
 * holds a name, street, house number, city and coordinates.
 */
package app.address.validation.polygon;

public class SuggestedAddress {
    private String name;
    private String street;
    private String houseNumber;
    private String city;
    private double latitude;
    private double longitude;

    /**
     * Strings start as empty text rather than null, so callers can concatenate them safely until a
     * setter stores null. Coordinates start at zero.
     */
    public SuggestedAddress() {
        this.name = "";
        this.street = "";
        this.houseNumber = "";
        this.city = "";
        this.latitude = 0;
        this.longitude = 0;
    }

    public String getCity() {
        return city;
    }

    public String getHouseNumber() {
        return houseNumber;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getStreet() {
        return street;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setHouseNumber(String houseNumber) {
        this.houseNumber = houseNumber;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    @Override
    public String toString() {
        // The coordinates are left out of the text form. Two suggestions at different points with
        // the same fields therefore print identically.
        return "SuggestedAddress{" +
                "name='" + name + '\'' +
                ", street='" + street + '\'' +
                ", houseNumber='" + houseNumber + '\'' +
                ", city='" + city + '\'' +
                '}';
    }
}
