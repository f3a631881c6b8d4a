/*
 * A trip with an id, start and end Address2 values, and date and status strings, passed between
 * components as a Parcel. Both addresses are written as nested Parcelables. writeToParcel and the
 * Parcel constructor use the same order: id, from, to, date, status.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Trip implements Parcelable {
    public long id;
    public Address2 from;
    public Address2 to;
    public String date;
    public String status;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.id);
        parcel.writeParcelable(this.from, flags);
        parcel.writeParcelable(this.to, flags);
        parcel.writeString(this.date);
        parcel.writeString(this.status);
    }

    public Trip() {
    }

    public Trip(Parcel parcel) {
        this.id = parcel.readLong();
        // Address2's class loader lets readParcelable find Address2.CREATOR, and from and to must
        // be read in the order they were written.
        this.from = (Address2)parcel.readParcelable(Address2.class.getClassLoader());
        this.to = (Address2)parcel.readParcelable(Address2.class.getClassLoader());
        this.date = parcel.readString();
        this.status = parcel.readString();
    }

    public static final Parcelable.Creator<Trip> CREATOR = new Parcelable.Creator<Trip>() {

        @Override
        public Trip createFromParcel(Parcel source) {
            return new Trip(source);
        }

        @Override
        public Trip[] newArray(int size) {
            return new Trip[size];
        }
    };
}
