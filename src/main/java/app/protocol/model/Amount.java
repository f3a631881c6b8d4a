/*
 * Parcelable value holding a label, a unit type and an amount, with a text form for display.
 * format prints the amount with two decimals and a suffix: unit type 1 gives a percent sign, and
 * any other unit type gives a space and the currency from CurrencyUtils. Parceling writes label,
 * unit type and amount, and the Parcel constructor reads them back in that same order.
 */
package app.protocol.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.geo.currency.CurrencyUtils;

public class Amount implements Parcelable {
    public String                   label;
    public int                      unitType;
    public double                   amount;

    public Amount() {
        label = new String("");
        unitType = 0;
        amount = 0.0;
    }

    public String format() {
        // With an amount of 12.5, unit type 1 yields "12.50%" and unit type 0 yields "12.50 "
        // followed by the currency text. The decimal separator follows the default locale.
        String s = String.format("%.2f", amount);
        if (unitType == 1)
            s +=  "%";
        else
            s += " " + CurrencyUtils.getCurrency();
        return s;
    }

    public boolean isNonZero() {
        return (amount != 0.0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object rhs) {
        Amount a = (Amount)rhs;
        return (
                this.label.equals(a.label) &&
                this.unitType == a.unitType &&
                this.amount == a.amount
        );
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(label);
        out.writeInt(unitType);
        out.writeDouble(amount);
    }

    public static final Creator<Amount> CREATOR = new Creator<Amount>() {
        @Override
        public Amount createFromParcel(Parcel in) {
            return new Amount(in);
        }

        @Override
        public Amount[] newArray(int size) {
            return new Amount[size];
        }
    };

    public Amount(Parcel in) {
        this.label = in.readString();
        this.unitType = in.readInt();
        this.amount = in.readDouble();
    }
}
