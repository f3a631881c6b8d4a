/*
 * Lists corporates with their name and daily tariff. Rows are inflated once, and their two text
 * views are cached in a holder in the tag for reuse.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.tma.lomzampt.R;

import app.geo.currency.CurrencyUtils;
import app.tma.model.Corporate;

import java.util.List;

public class CatalogAdapter extends ArrayAdapter<Corporate> {
    public CatalogAdapter(Context context, List<Corporate> corporates) {
        super(context, R.layout.adapter_catalog_corporate, corporates);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CatalogViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_catalog_corporate, parent, false);

            holder = new CatalogViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name_tv);
            holder.tariffView = (TextView) convertView.findViewById(R.id.tariff_tv);
            convertView.setTag(holder);
        } else {
            holder = (CatalogViewHolder) convertView.getTag();
        }

        Corporate corporate = getItem(position);

        // For a null item the texts are not touched, so a recycled row keeps whatever it showed
        // last.
        if (corporate != null) {
            holder.nameView.setText(corporate.name);
            // Only the daily tariff is shown, formatted without a currency argument.
            holder.tariffView.setText(CurrencyUtils.formatPrice(corporate.tariffDay));
        }

        return convertView;
    }

    static class CatalogViewHolder {
        TextView nameView;
        TextView tariffView;
    }
}
