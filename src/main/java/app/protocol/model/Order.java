package app.protocol.model;

import java.util.Date;

import app.model.Address2;

/**
 * Order record. Every String and Date field starts non-null, which equals depends on.
 */
public class Order {
    public long                     id;
    public StatusCode               status;
    public String                   pickupAddress;
    public String                   dropoffAddress;
    public String                   driverName;
    public String                   driverPhone;
    public String                   vehicle;
    public String                   plate;
    public double                   latitude;
    public double                   longitude;
    public String                   note;
    public String                   paymentType;
    public String                   code;
    public double                   cost;
    public double                   tip;

    public Date                     startTime;
    public Date                     endTime;
    public String                   label, statusText, description;
    public long                     createdAt;
    public String                   source;

    public boolean                  cancelled;

    public Order() {
        id = 0;
        status = new StatusCode();
        pickupAddress = "";
        dropoffAddress = "";
        driverName = "";
        driverPhone = "";
        vehicle = "";
        plate = "";
        latitude = 0.0;
        longitude = 0.0;
        note = "";
        paymentType = "";
        code = "";
        cost = 0.0;
        tip = 0.0;
        startTime = new Date();
        endTime = new Date();
        label = "";
        statusText = "";
        description = "";
        createdAt = 0;
        source = "";
        cancelled = false;
    }

    public Address2 toPickupPoint() {
        // Maps driver and vehicle fields into address slots: plate becomes the label, driverPhone
        // the street and vehicle the house number.
        Address2 a = new Address2();
        a.label = plate;
        a.street = driverPhone;
        a.houseNumber = vehicle;
        a.latitude = latitude;
        a.longitude = longitude;
        return a;
    }

    public Address2 toDropoffPoint() {
        // Reuses unrelated fields as an address: cost and tip become the latitude and longitude.
        Address2 a = new Address2();
        a.label = code;
        a.street = note;
        a.houseNumber = paymentType;
        a.latitude = cost;
        a.longitude = tip;
        return a;
    }

    /**
     * isInProgress, isFinished and isPending test disjoint code sets. The default code 15 belongs
     * to none of them, so a fresh Order is in no state.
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
        // createdAt and source are left out of the comparison.
        Order b = (Order)rhs;
        return (this.id == b.id &&
                this.status.equals(b.status) &&
                this.pickupAddress.equals(b.pickupAddress) &&
                this.dropoffAddress.equals(b.dropoffAddress) &&
                this.driverName.equals(b.driverName) &&
                this.driverPhone.equals(b.driverPhone) &&
                this.vehicle.equals(b.vehicle) &&
                this.plate.equals(b.plate) &&
                this.latitude == b.latitude &&
                this.longitude == b.longitude &&
                this.note.equals(b.note) &&
                this.paymentType.equals(b.paymentType) &&
                this.code.equals(b.code) &&
                this.cost == b.cost &&
                this.tip == b.tip &&
                this.startTime.equals(b.startTime) &&
                this.endTime.equals(b.endTime) &&
                this.label.equals(b.label) &&
                this.statusText.equals(b.statusText) &&
                this.description.equals(b.description) &&
                this.cancelled == b.cancelled
        );
    }

}
