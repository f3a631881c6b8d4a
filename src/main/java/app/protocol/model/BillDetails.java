/*
 * Keeps a bill's raw JSON text and a tag, and parses the JSON into typed fields: type, bill
 * number, creation date, price, hash and currency. The public constructor stores the text and
 * parses it at once. The Parcel constructor instead restores the fields that were already parsed,
 * so a parceled copy is not parsed again. writeToParcel and the Parcel constructor must keep the
 * same field order.
 */
package app.protocol.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.Date;

import org.json.JSONObject;

import app.geo.DateHelper;

public class BillDetails implements Parcelable {
    public String                   json;
    public String                   tag;

    // Parsed components
    public int                      type;
    public String                   billNumber;
    public Date                     created;        // YYYY-MM-DD
    public double                   price;
    public String                   hash;
    public String                   currency;

    /**
     * Defaults are set before parsing, so a failed parse still leaves non-null strings and a date,
     * and type stays 0.
     */
    public BillDetails(String json, String tag) {
        this.billNumber = "";
        this.created = new Date();
        this.price = 0.0;
        this.hash = "";
        this.currency = "";
        this.json = json;
        this.tag = tag;
        decodeData();
    }

    public void decodeData() {
        try {
            // Fields are assigned one at a time, so an error midway keeps the values read before
            // it. For example, a missing "price" key leaves type, billNumber and created set,
            // while price, hash and currency keep their defaults. The currency is lowercased, so
            // "USD" is stored as "usd".
            JSONObject jo = new JSONObject(json);
            this.type = jo.getInt("type");
            this.billNumber = jo.getString("billNumber");
            this.created = DateHelper.parseDate(jo.getString("created"), "yyyy-MM-dd");
            DateHelper.parseDate(jo.getString("pickupDate"), "yyyy-MM-dd");
            this.price = jo.getDouble("price");
            this.hash = jo.getString("hash");
            this.currency = jo.getString("currency").toLowerCase();
        } catch (Exception e) {
            // Every parse error is logged at debug level and swallowed, so callers cannot tell
            // from the object whether parsing succeeded.
            Log.d("BillDetails", "decodeData json error: " + e.getMessage());
            return;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeString(json);
        out.writeString(tag);
        out.writeInt(type);
        out.writeString(billNumber);
        // The date travels as epoch milliseconds and is rebuilt with new Date in the Parcel
        // constructor.
        out.writeLong(created.getTime());
        out.writeDouble(price);
        out.writeString(hash);
        out.writeString(currency);
    }

    public static final Creator<BillDetails> CREATOR = new Creator<BillDetails>() {
        @Override
        public BillDetails createFromParcel(Parcel in) {
            return new BillDetails(in);
        }

        @Override
        public BillDetails[] newArray(int size) {
            return new BillDetails[size];
        }
    };

    protected BillDetails(Parcel in) {
        this.created = new Date();
        this.price = 0.0;
        this.hash = "";
        this.currency = "";
        this.json = in.readString();
        this.tag = in.readString();
        this.type = in.readInt();
        this.billNumber = in.readString();
        this.created = new Date(in.readLong());
        this.price = in.readDouble();
        this.hash = in.readString();
        this.currency = in.readString();
    }
}
