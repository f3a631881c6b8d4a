/*
 * Shows a list of Address2 objects as one-line rows, with each row's text taken from the item's
 * toString(). getView reuses recycled rows and keeps the found TextView in a holder stored as the
 * row's tag, so findViewById runs only when a row is first inflated.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.Address2;
import com.quanenor.tma.lomzampt.R;

import java.util.List;

public class AddressHistoryAdapter extends ArrayAdapter<Address2> {
    public AddressHistoryAdapter(Context context, List<Address2> objects) {
        super(context, R.layout.adapter_history_address, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AddressViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_history_address, parent, false);

            // The holder is attached with setTag, so later binds of this recycled row skip the
            // lookup.
            holder = new AddressViewHolder();
            holder.addressText = (TextView) convertView.findViewById(R.id.address_tv);

            convertView.setTag(holder);
        } else {
            holder = (AddressViewHolder) convertView.getTag();
        }

        holder.addressText.setText(getItem(position).toString());

        return convertView;
    }

    static class AddressViewHolder {
        TextView addressText;
    }
}
