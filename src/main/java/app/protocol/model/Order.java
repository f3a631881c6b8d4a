/*
 * Plain model of one order: ids, status, people, pickup and drop-off addresses with coordinates,
 * times, free-text fields and a cancelled flag. The constructor sets every reference field to an
 * empty string, a new StatusCode or the current time, so no field is null until something assigns
 * null later. toPickupPoint and toDropoffPoint copy one end of the trip into a new Address2. The
 * three is* methods sort status codes into pending, in-progress and finished groups.
 */
package app.protocol.model;

import java.util.Date;

import app.model.Address2;

public class Order {
    public long                     id;
    public StatusCode               status;
    public String                   userLogin;
    public String                   dropoffAddress;
    public String                   driverName;
    public String                   pickupStreet;
    public String                   pickupHouseNumber;
    public String                   pickupCity;
    public double                   latitude;
    public double                   longitude;
    public String                   dropoffStreet;
    public String                   dropoffHouseNumber;
    public String                   dropoffCity;
    public double                   dropoffLatitude;
    public double                   dropoffLongitude;

    public Date                     startTime;
    public Date                     endTime;
    public String                   comment, options, voucher;
    public long                     corporateLicence;
    public String                   card;

    /**
     * Kept apart from the status code. The is* methods read only status.code, so an order flagged
     * cancelled that holds an in-progress code still reports in progress.
     */
    public boolean                  cancelled;

    public Order() {
        id = 0;
        // A new StatusCode starts at code 15, which none of isPending, isInProgress or isFinished
        // lists, so a freshly built order answers false to all three.
        status = new StatusCode();
        userLogin = "";
        dropoffAddress = "";
        driverName = "";
        pickupStreet = "";
        pickupHouseNumber = "";
        pickupCity = "";
        latitude = 0.0;
        longitude = 0.0;
        dropoffStreet = "";
        dropoffHouseNumber = "";
        dropoffCity = "";
        dropoffLatitude = 0.0;
        dropoffLongitude = 0.0;
        startTime = new Date();
        endTime = new Date();
        comment = "";
        options = "";
        voucher = "";
        corporateLicence = 0;
        card = "";
        cancelled = false;
    }

    /**
     * The city goes into the label field of Address2. Only label, street, house number and
     * coordinates are set here, and any other Address2 field is left as built.
     */
    public Address2 toPickupPoint() {
        Address2 a = new Address2();
        a.label = pickupCity;
        a.street = pickupStreet;
        a.houseNumber = pickupHouseNumber;
        a.latitude = latitude;
        a.longitude = longitude;
        return a;
    }

    public Address2 toDropoffPoint() {
        Address2 a = new Address2();
        a.label = dropoffCity;
        a.street = dropoffStreet;
        a.houseNumber = dropoffHouseNumber;
        a.latitude = dropoffLatitude;
        a.longitude = dropoffLongitude;
        return a;
    }

    /**
     * The in-progress codes are 2, 3, 4, 5, 11, 12 and 14. The three groups do not overlap, and
     * codes outside them, such as 0, 15 or anything above 16, belong to none.
     */
    public boolean isInProgress() {
        int code = status.code;
        return (
            code == 2 ||
            code == 3 ||
            code == 11 ||
            code == 4 ||
            code == 5 ||
            code == 12 ||
            code == 14
        );
    }

    /**
     * The finished codes are 6 through 10, plus 13.
     */
    public boolean isFinished() {
        int code = status.code;
        return (
            code == 6 ||
            code == 10 ||
            code == 13 ||
            code == 9 ||
            code == 8 ||
            code == 7
        );
    }

    /**
     * Only codes 1 and 16 count as pending.
     */
    public boolean isPending() {
        int code = status.code;
        return (
            code == 1 ||
            code == 16
        );
    }

    @Override
    public boolean equals(Object rhs) {
        // Throws on a non-Order argument, and on null strings, which the constructor avoids.
        // corporateLicence and card are left out of the comparison.
        Order b = (Order)rhs;
        return (this.id == b.id &&
                this.status.equals(b.status) &&
                this.userLogin.equals(b.userLogin) &&
                this.dropoffAddress.equals(b.dropoffAddress) &&
                this.driverName.equals(b.driverName) &&
                this.pickupStreet.equals(b.pickupStreet) &&
                this.pickupHouseNumber.equals(b.pickupHouseNumber) &&
                this.pickupCity.equals(b.pickupCity) &&
                this.latitude == b.latitude &&
                this.longitude == b.longitude &&
                this.dropoffStreet.equals(b.dropoffStreet) &&
                this.dropoffHouseNumber.equals(b.dropoffHouseNumber) &&
                this.dropoffCity.equals(b.dropoffCity) &&
                this.dropoffLatitude == b.dropoffLatitude &&
                this.dropoffLongitude == b.dropoffLongitude &&
                this.startTime.equals(b.startTime) &&
                this.endTime.equals(b.endTime) &&
                this.comment.equals(b.comment) &&
                this.options.equals(b.options) &&
                this.voucher.equals(b.voucher) &&
                this.cancelled == b.cancelled
        );
    }

}
