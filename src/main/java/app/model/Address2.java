/*
 * Holds one address with coordinates and turns results from several geocoding and suggestion
 * sources into one common form that can travel between Android components as a Parcel. Each
 * constructor copies the fields of its source and sets source to a fixed number for that origin.
 * The Place, RawAddress and ParsedAddress constructors then strip postal-code patterns from label
 * and move a trailing house number off the street. toString builds the combined text that equals
 * and hashCode depend on, while getDisplayText leaves out the label.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.geocode.api.GeocodeApi.ParsedAddress;
import app.core.client.service.geocode.model.RawAddress;
import geocoding.GeocodeClient.Place;
import app.address.validation.polygon.SuggestedAddress;
import app.geo.Coordinates;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Address2 implements Parcelable {

    /**
     * String fields start as empty strings, so the isEmpty calls in toString, getDisplayText and
     * isLocated work on a default instance; constructors that copy from a source replace these
     * values with whatever the source holds.
     */
    public String label = "";
    public String street = "";
    public String houseNumber = "";
    public String postalCode = "";
    public String venue = "";
    public double latitude = 0;
    public double longitude = 0;
    /**
     * type is carried through the Parcel, but none of the shown constructors sets it, so it stays
     * 0 unless a caller assigns it.
     */
    public int type = 0;
    /**
     * source records which constructor built the object: 0 for a bare point, 1 for Place, 2 for
     * RawAddress, 3 for ParsedAddress and 5 for SuggestedAddress; the Parcel constructor restores
     * the value that was written.
     */
    public int source = 0;

    /**
     * Removes every two-digits, hyphen, three-digits run and then trims, so "12-345 Town" becomes
     * "Town"; a null value yields "".
     */
    private String stripPostalCode(String value) {
        if(value == null) return "";
        return value
                .replaceAll("\\d{2}-\\d{3}", "")
                .trim();
    }

    // moves a trailing house number out of the street into houseNumber
    private void splitStreetNumber() {
        // The split runs only when houseNumber is empty, so a house number supplied by the source
        // is never overwritten.
        if(!TextUtils.isEmpty(this.street) && TextUtils.isEmpty(this.houseNumber)) {
            // Lazy group 1 takes the street, ending in a non-digit, and group 2 takes the last
            // digit-led token, e.g. "Main St 12a" gives "Main St" and "12a"; "126" stays whole.
            Pattern pattern = Pattern.compile("(.*?\\D)\\s?([\\d]+[\\S]*)[\\s]*$");
            Matcher matcher = pattern.matcher(this.street);
            // If the pattern does not match or either group is empty, street is left exactly as it
            // was.
            if(matcher.find() && !TextUtils.isEmpty(matcher.group(1)) && !TextUtils.isEmpty(matcher.group(2))) {
                this.street = matcher.group(1).trim();
                this.houseNumber = matcher.group(2).trim();
            }
        }
    }

    /**
     * A null label becomes "" here, so this call also makes later isEmpty calls on label safe.
     */
    private void cleanLabel() {
        this.label = this.stripPostalCode(this.label);
    }

    /**
     * TextUtils.isEmpty treats null as empty, so a null house number or venue counts as absent.
     */
    public boolean hasExtraDetails() {
        return !TextUtils.isEmpty(this.houseNumber) || !TextUtils.isEmpty(this.venue);
    }

    /**
     * A coordinate of exactly 0 counts as unset, so a point that lies on the equator or the prime
     * meridian is reported as not located.
     */
    public boolean isLocated() {
        return !this.street.isEmpty() && this.latitude != 0 && this.longitude != 0;
    }

    public Coordinates toLatLng() {
        return new Coordinates(this.latitude, this.longitude);
    }

    /**
     * For example, street "Main St" with houseNumber "12" gives "Main St 12"; with no street, only
     * the label is returned.
     */
    public String getDisplayText() {
        if(this.street.isEmpty()) return this.label;
        String result = this.street;
        if(!this.houseNumber.isEmpty()) result += " " + this.houseNumber;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof Address2) {
            Address2 other = (Address2)o;
            // Equality compares toString output only, so postalCode, venue, coordinates, type and
            // source are ignored; hashCode follows it.
            return this.toString().compareTo(other.toString()) == 0;
        }
        // Any object that is not an Address2 falls back to identity comparison.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }

    @Override
    public String toString() {
        // For example, street "Main St", houseNumber "12" and label "Town" give "Main St 12,
        // Town"; with an empty street, only the label is returned.
        if(this.street.isEmpty()) return this.label;
        String streetNumber = this.street;
        if(!this.houseNumber.isEmpty())
            streetNumber += " " + this.houseNumber;
        if(!this.label.isEmpty())
            streetNumber += ", " + this.label;
        return streetNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Nine fields are written in a fixed order, and the Parcel constructor reads them back in
        // that same order, so adding or reordering a field means changing both places.
        parcel.writeString(this.label);
        parcel.writeString(this.street);
        parcel.writeString(this.houseNumber);
        parcel.writeString(this.postalCode);
        parcel.writeString(this.venue);
        parcel.writeDouble(this.latitude);
        parcel.writeDouble(this.longitude);
        parcel.writeInt(this.type);
        parcel.writeInt(this.source);
    }

    public Address2() {
    }

    /**
     * Only the coordinates are set, so toString returns "" and isLocated is false until a street
     * is assigned.
     */
    public Address2(Coordinates point) {
        this.latitude = point.latitude;
        this.longitude = point.longitude;
        this.source = 0;
    }

    public Address2(Place place) {
        this.latitude = place.latitude;
        this.longitude = place.longitude;
        this.street = place.street;
        this.houseNumber = place.houseNumber;
        // When locality is empty, county supplies the label; postalCode takes place.label, which
        // cleanLabel does not touch.
        this.label = place.locality.isEmpty() ? place.county : place.locality;
        this.postalCode = place.label;
        // place.layer must be non-null, because equals is called on it.
        if(place.layer.equals("venue")) {
            // A venue's street becomes "name, street", so a later split can yield, for example,
            // "Cafe, Main St" and "5" when the source gave no house number.
            this.street = place.name + ", " + place.street;
            this.venue = place.name;
        } else if(place.layer.equals("county") || place.layer.equals("locality")) {
            this.street = this.label;
        }
        this.source = 1;
        // Cleaning and splitting run last, after the layer-specific rewrites of label and street.
        this.cleanLabel();
        this.splitStreetNumber();
    }

    public Address2(RawAddress address) {
        this.latitude = address.latitude;
        this.longitude = address.longitude;
        this.street = address.street;
        this.houseNumber = address.houseNumber;
        this.label = address.label;
        this.postalCode = address.postalCode;
        this.venue = address.venue;
        // When only a house number exists, it is moved into street; a value such as "12" then
        // stays whole, because the split pattern needs a non-digit before the number.
        if(TextUtils.isEmpty(this.street) && !TextUtils.isEmpty(this.houseNumber)) {
            this.street = this.houseNumber;
            this.houseNumber = "";
        }
        this.source = 2;
        this.cleanLabel();
        this.splitStreetNumber();
    }

    public Address2(ParsedAddress address) {
        this.latitude = address.lat;
        this.longitude = address.lng;
        this.street = address.route;
        this.houseNumber = address.streetNumber;
        this.label = address.locality;
        // postalCode takes the formatted address text, not a postal code field.
        this.postalCode = address.formattedAddress;
        if(TextUtils.isEmpty(this.street) && !TextUtils.isEmpty(this.houseNumber)) {
            this.street = this.houseNumber;
            this.houseNumber = "";
        }
        this.source = 3;
        this.cleanLabel();
        this.splitStreetNumber();
    }

    /**
     * No cleaning or splitting happens here, and postalCode and venue keep their "" defaults.
     */
    public Address2(SuggestedAddress address) {
        this.latitude = address.getLatitude();
        this.longitude = address.getLongitude();
        this.street = address.getStreet();
        this.label = address.getCity();
        this.houseNumber = address.getHouseNumber();
        this.source = 5;
    }

    public Address2(Parcel parcel) {
        this.label = parcel.readString();
        this.street = parcel.readString();
        this.houseNumber = parcel.readString();
        this.postalCode = parcel.readString();
        this.venue = parcel.readString();
        this.latitude = parcel.readDouble();
        this.longitude = parcel.readDouble();
        this.type = parcel.readInt();
        this.source = parcel.readInt();
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<Address2> CREATOR = new Parcelable.Creator<Address2>() {

        @Override
        public Address2 createFromParcel(Parcel source) {
            return new Address2(source);
        }

        @Override
        public Address2[] newArray(int size) {
            return new Address2[size];
        }
    };
}
