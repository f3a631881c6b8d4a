/*
 * Parcelable description of a place: id, name, address, phone, coordinates, a level and a note.
 * The default constructor fills every string with an empty string, and the Parcel constructor
 * reads the fields back in the exact order writeToParcel writes them. equals compares every field,
 * but only note is compared in a null-tolerant way: two null notes match, and a null note never
 * matches a non-null one.
 */
package app.protocol.model;

import android.os.Parcel;
import android.os.Parcelable;

public class TripInfo implements Parcelable {
    public int                      id;
    public String                   name;
    public String                   address;
    public String                   phone;
    public double                   latitude;
    public double                   longitude;
    public int                      level;
    public String                   note;

    public TripInfo() {
        id = 0;
        name = new String("");
        address = new String("");
        phone = new String("");
        latitude = 0.0;
        longitude = 0.0;
        level = 0;
        note = new String("");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Coordinates are compared with ==, so a NaN latitude never equals itself, while 0.0 and -0.0
     * compare equal.
     */
    @Override
    public boolean equals(Object rhs) {
        TripInfo b = (TripInfo)rhs;
        return (this.id == b.id &&
                this.name.equals(b.name) &&
                this.address.equals(b.address) &&
                this.phone.equals(b.phone) &&
                this.latitude == b.latitude &&
                this.longitude == b.longitude &&
                this.level == b.level &&
                (this.note == b.note || (this.note != null && this.note.equals(b.note)))
        );
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(id);
        out.writeString(name);
        out.writeString(address);
        out.writeString(phone);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeInt(level);
        out.writeString(note);
    }

    public static final Creator<TripInfo> CREATOR = new Creator<TripInfo>() {
        @Override
        public TripInfo createFromParcel(Parcel in) {
            return new TripInfo(in);
        }

        @Override
        public TripInfo[] newArray(int size) {
            return new TripInfo[size];
        }
    };

    public TripInfo(Parcel in) {
        this.id = in.readInt();
        this.name = in.readString();
        this.address = in.readString();
        this.phone = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.level = in.readInt();
        // Parcel.readString gives back null for a string that was written as null, so a round trip
        // keeps null strings as null.
        this.note = in.readString();
    }
}
