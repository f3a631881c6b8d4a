/*
 * Parcelable record of a code, a latitude and longitude pair, and an accuracy value. The
 * no-argument constructor leaves all four at Java's default of zero. writeToParcel writes code,
 * lat, lng and accuracy in that order, and the Parcel constructor must read them in the same
 * order, because Parcel values carry no names.
 */
package app.protocol.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PositionInfo implements Parcelable {
    public int                      code;
    public double                   lat;
    public double                   lng;
    public int                      accuracy;

    public PositionInfo() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeInt(code);
        out.writeDouble(lat);
        out.writeDouble(lng);
        out.writeInt(accuracy);
    }

    public static final Creator<PositionInfo> CREATOR = new Creator<PositionInfo>() {
        @Override
        public PositionInfo createFromParcel(Parcel in) {
            return new PositionInfo(in);
        }

        @Override
        public PositionInfo[] newArray(int size) {
            return new PositionInfo[size];
        }
    };

    public PositionInfo(Parcel in) {
        this.code = in.readInt();
        this.lat = in.readDouble();
        this.lng = in.readDouble();
        this.accuracy = in.readInt();
    }
}
