/*
 * Lists service options as plain text rows showing each option's label.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.model.ServiceOption;
import com.quanenor.tma.lomzampt.R;

import java.util.ArrayList;

public class PreferenceAdapter extends ArrayAdapter<ServiceOption> {
    private LayoutInflater inflater;

    public PreferenceAdapter(Context context, ArrayList<ServiceOption> preferences) {
        super(context, 0, preferences);
        inflater = LayoutInflater.from(context);
    }

    /**
     * The option's id serves as the row id, and hasStableIds promises that it stays tied to that
     * option, which holds only while ids are distinct.
     */
    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_preference, parent, false);
        }

        ((TextView) convertView).setText(getItem(position).label);

        return convertView;
    }
}
