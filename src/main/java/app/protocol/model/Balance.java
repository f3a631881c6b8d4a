/*
 * Parcelable wrapper for a single double balance that defaults to 0.0. equals compares the raw
 * double with ==, and parceling writes and reads just that one value.
 */
package app.protocol.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Balance implements Parcelable {
    public double                   balance;

    public Balance() {
        balance = 0.0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object rhs) {
        // Matches only on an exact double value, so a balance computed as 0.1 + 0.2 is not equal
        // to one holding 0.3.
        Balance b = (Balance)rhs;
        return (balance == b.balance);
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeDouble(balance);
    }

    public static final Creator<Balance> CREATOR = new Creator<Balance>() {
        @Override
        public Balance createFromParcel(Parcel in) {
            return new Balance(in);
        }

        @Override
        public Balance[] newArray(int size) {
            return new Balance[size];
        }
    };

    public Balance(Parcel in) {
        this.balance = in.readDouble();
    }

}
