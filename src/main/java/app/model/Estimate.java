/*
 * A price estimate for a trip, with seat count, price, currency code, vehicle, driver and message,
 * passed between Android components as a Parcel. The nested Trip is written as a Parcelable, so
 * its own Address2 endpoints travel along with it.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Estimate implements Parcelable {
    public Trip trip;
    public long id;
    public int seats;
    public double price;
    public int currencyCode;
    public String message;
    public String vehicleName;
    public String driverName;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Fields are written with id first and trip second, not in declaration order; the Parcel
        // constructor reads them in exactly this order, so any change must be mirrored there.
        parcel.writeLong(this.id);
        parcel.writeParcelable(this.trip, flags);
        parcel.writeInt(this.seats);
        parcel.writeDouble(this.price);
        parcel.writeInt(this.currencyCode);
        parcel.writeString(this.vehicleName);
        parcel.writeString(this.driverName);
        parcel.writeString(this.message);
    }

    public Estimate() {
    }

    public Estimate(Parcel parcel) {
        this.id = parcel.readLong();
        // Trip's class loader lets readParcelable find Trip.CREATOR, and a trip written as null is
        // read back as null.
        this.trip = (Trip)parcel.readParcelable(Trip.class.getClassLoader());
        this.seats = parcel.readInt();
        this.price = parcel.readDouble();
        this.currencyCode = parcel.readInt();
        this.vehicleName = parcel.readString();
        this.driverName = parcel.readString();
        this.message = parcel.readString();
    }

    public static final Parcelable.Creator<Estimate> CREATOR = new Parcelable.Creator<Estimate>() {

        @Override
        public Estimate createFromParcel(Parcel source) {
            return new Estimate(source);
        }

        @Override
        public Estimate[] newArray(int size) {
            return new Estimate[size];
        }
    };
}
