/*
 * Lists app configurations, one row per configuration, each showing the configuration's email
 * text. Rows are inflated once and their single text view is cached in a holder in the view's tag.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quanenor.tma.lomzampt.R;

import app.model.AppConfig;

import java.util.List;

public class CallAdapter extends ArrayAdapter<AppConfig> {
    public CallAdapter(Context context, List<AppConfig> configs) {
        super(context, R.layout.adapter_call, configs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CallViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_call, parent, false);
            holder = new CallViewHolder();
            holder.cityView = (TextView) convertView.findViewById(R.id.city_name_tv);
            convertView.setTag(holder);
        } else {
            // Recycled rows come from this method, which always sets the holder tag when it
            // inflates a row.
            holder = (CallViewHolder) convertView.getTag();
        }

        AppConfig config = getItem(position);
        // The text written is the email field, even though the holder field and view id refer to a
        // city.
        holder.cityView.setText(config.email);

        return convertView;
    }

    static class CallViewHolder {
        TextView cityView;
    }
}
