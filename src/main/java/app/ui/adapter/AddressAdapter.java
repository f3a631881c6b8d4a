/*
 * Shows a list of addresses as single text rows, one address per row, using each address's string
 * form. A row is inflated once and its text view is cached in a holder stored in the view's tag.
 * Reused rows read that holder instead of searching the layout again.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.tma.lomzampt.R;

import app.model.Address2;

import java.util.List;

public class AddressAdapter extends ArrayAdapter<Address2> {

    public AddressAdapter(Context context, List<Address2> addresses) {
        super(context, R.layout.adapter_address, addresses);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AddressViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false gives the row the parent's layout
            // parameters without adding it; the list attaches the row itself.
            convertView = inflater.inflate(R.layout.adapter_address, parent, false);
            holder = new AddressViewHolder();
            holder.addressView = (TextView) convertView.findViewById(R.id.address_tv);
            convertView.setTag(holder);
        } else {
            // A recycled row comes from an earlier call to this method, which set the tag when the
            // row was created.
            holder = (AddressViewHolder) convertView.getTag();
        }

        Address2 address = getItem(position);
        holder.addressView.setText(address.toString());

        return convertView;
    }

    static class AddressViewHolder {
        TextView addressView;
    }
}
