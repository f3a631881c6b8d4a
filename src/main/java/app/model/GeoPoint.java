/*
 * A point stored as two long coordinates, with value equality and a matching hash so it can serve
 * as a key in hash-based collections. It also supports Parcel transfer, writing latitude and then
 * longitude.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GeoPoint implements Parcelable {
    public long latitude;
    public long longitude;

    @Override
    public boolean equals(Object o) {
        if(o instanceof GeoPoint) {
            GeoPoint pt = (GeoPoint)o;
            // Coordinates are compared exactly as longs, with no tolerance.
            return this.latitude == pt.latitude && this.longitude == pt.longitude;
        }
        // For non-GeoPoint objects this falls back to identity equality.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Each 64-bit value is folded to 32 bits by XORing its high and low halves, then combined
        // as latitude times 31 plus longitude; for example, latitude 1 and longitude 2 give 1*31+2
        // = 33.
        return (int) (this.latitude ^ (this.latitude >>> 32)) * 31 + (int) (this.longitude ^ (this.longitude >>> 32));
    }

    public GeoPoint() {
    }

    public GeoPoint(long latitude, long longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(this.latitude);
        parcel.writeLong(this.longitude);
    }

    public GeoPoint(Parcel parcel) {
        this.latitude = parcel.readLong();
        this.longitude = parcel.readLong();
    }

    public static final Parcelable.Creator<GeoPoint> CREATOR = new Parcelable.Creator<GeoPoint>() {

        @Override
        public GeoPoint createFromParcel(Parcel source) {
            return new GeoPoint(source);
        }

        @Override
        public GeoPoint[] newArray(int size) {
            return new GeoPoint[size];
        }
    };
}
