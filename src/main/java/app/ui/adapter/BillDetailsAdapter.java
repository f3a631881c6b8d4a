/*
 * Renders each bill as a row showing its number, creation date and price. A row is inflated once,
 * its three text views are cached in a holder in the view's tag, and recycled rows reuse that
 * holder.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.tma.lomzampt.R;

import app.geo.DateHelper;
import app.geo.currency.CurrencyUtils;
import app.protocol.model.BillDetails;

import java.util.List;

public class BillDetailsAdapter extends ArrayAdapter<BillDetails> {

    public BillDetailsAdapter(Context context, List<BillDetails> billDetails) {
        super(context, R.layout.adapter_bill_details, billDetails);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BillDetailsViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating against the parent with attachToRoot false gives the row the right layout
            // parameters and leaves attaching it to the list.
            convertView = inflater.inflate(R.layout.adapter_bill_details, parent, false);
            holder = new BillDetailsViewHolder();
            holder.billNumberView = (TextView) convertView.findViewById(R.id.adapter_bill_details_bill_number_tv);
            holder.createdView = (TextView) convertView.findViewById(R.id.adapter_bill_details_created_tv);
            holder.priceView = (TextView) convertView.findViewById(R.id.adapter_bill_details_price_tv);
            convertView.setTag(holder);
        } else {
            // Recycled rows were created by this method, so their tag always holds a holder of
            // this type.
            holder = (BillDetailsViewHolder) convertView.getTag();
        }

        BillDetails billDetails = getItem(position);
        holder.billNumberView.setText(billDetails.billNumber);
        // The year-month-day pattern is passed explicitly instead of being left to the helper's
        // default.
        holder.createdView.setText(DateHelper.formatDate(billDetails.created, "yyyy-MM-dd"));
        // The bill's own currency is passed with the price, unlike the catalog rows, which format
        // the price alone.
        holder.priceView.setText(CurrencyUtils.formatPrice(billDetails.price, billDetails.currency));

        return convertView;
    }

    static class BillDetailsViewHolder {
        TextView billNumberView;
        TextView createdView;
        TextView priceView;
    }
}
