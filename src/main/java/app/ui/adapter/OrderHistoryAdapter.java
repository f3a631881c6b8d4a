/*
 * Renders past orders as rows showing the pickup address, start time, chosen options and status.
 * getView turns each Order's pickup point into text and formats startTime with a fixed pattern. It
 * maps the options string to labels through getPreferenceNames, using the app-wide service option
 * list, and maps the status code to a localized label through getStateText. Rows are recycled
 * through a holder kept in each view's tag, which holds the four TextViews.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.geo.DateHelper;
import app.model.ServiceOption;
import app.protocol.model.Order;
import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import java.util.ArrayList;
import java.util.List;

public class OrderHistoryAdapter extends ArrayAdapter<Order> {
    /**
     * Kept for the string lookups in getStateText; it is the same context handed to the
     * superclass.
     */
    private Context context;

    public OrderHistoryAdapter(Context context, List<Order> objects) {
        super(context, R.layout.adapter_history_order, objects);
        this.context = context;
    }

    /**
     * Turns a list of option ids, separated by commas or spaces as the order screens write them,
     * into their labels joined by ", ", e.g. "3,7" or "3 7 " gives "Label3, Label7". Tokens that
     * do not parse as integers are skipped, unknown ids add nothing, and an id matching several
     * options adds each label.
     */
    private String getPreferenceNames(String preferences) {
        // When the app has no service options loaded, or the string is empty, the loop is skipped
        // and the empty result is returned.
        final ArrayList<ServiceOption> corpOptions = App.getInstance().getServiceOptions();
        String result = "";

        if (corpOptions != null && !preferences.isEmpty()) {
            // Trimming first stops leading or trailing spaces from yielding empty tokens; a
            // leading comma still yields an empty first token, as in ",3" giving "" and "3", and
            // that token then fails to parse and is skipped.
            String[] options = preferences.trim().split("[,\\s]+");

            for (String option : options) {
                int id;
                try {
                    id = Integer.valueOf(option);
                } catch (Exception e) {
                    continue;
                }

                for (ServiceOption opt : corpOptions) {
                    if (opt.id == id) {
                        if (!result.isEmpty()) result += ", ";
                        result += opt.label;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Maps a status code to its localized label. Several codes share one label: 3 and 11; 4, 5 and
     * 12; and 7 and 8. Any code without a case, such as 15 or a negative one, gets the
     * unknown-state text.
     */
    private String getStateText(int statusType) {
        switch (statusType) {
            case 0:
                return context.getString(R.string.current_order_state_new);
            case 2:
                return context.getString(R.string.current_order_state_waiting_on_taxi);
            case 1:
                return context.getString(R.string.current_order_state_term);
            case 16:
                return context.getString(R.string.current_order_state_term_reserved);
            case 3:
            case 11:
                return context.getString(R.string.current_order_state_waiting_for_approval);
            case 4:
            case 5:
            case 12:
                return context.getString(R.string.current_order_state_in_progress);
            case 6:
                return context.getString(R.string.current_order_state_closed);
            case 7:
            case 8:
                return context.getString(R.string.current_order_state_canceled);
            case 9:
                return context.getString(R.string.current_order_state_resignation);
            case 10:
                return context.getString(R.string.current_order_state_deleted);
            case 13:
                return context.getString(R.string.current_order_state_no_taxi);
            case 14:
                return context.getString(R.string.current_order_state_customer_in_car);
            default:
                return context.getString(R.string.current_order_state_unknown);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_history_order, parent, false);

            holder = new OrderViewHolder();
            holder.preferencesText = (TextView) convertView.findViewById(R.id.adapter_history_order_preferences_tv);
            holder.pickupText = (TextView) convertView.findViewById(R.id.adapter_history_order_pickup_tv);
            holder.addressFromText = (TextView) convertView.findViewById(R.id.adapter_history_order_address_from_tv);
            holder.stateText = (TextView) convertView.findViewById(R.id.adapter_history_order_state_tv);

            convertView.setTag(holder);
        } else {
            holder = (OrderViewHolder) convertView.getTag();
        }

        // toPickupPoint() and status are used without checks, so each bound order needs both to be
        // non-null.
        Order currentOrder = getItem(position);

        holder.addressFromText.setText(currentOrder.toPickupPoint().toString());
        // startTime is passed to DateHelper with a pattern giving year, month and day, then
        // 24-hour time to the second.
        holder.pickupText.setText(DateHelper.formatDate(currentOrder.startTime, "yyyy-MM-dd HH:mm:ss"));
        // The preference labels are built from the order's options field.
        holder.preferencesText.setText(getPreferenceNames(currentOrder.options));
        holder.stateText.setText(getStateText(currentOrder.status.code));

        return convertView;
    }

    static class OrderViewHolder {
        TextView preferencesText;
        TextView pickupText;
        TextView addressFromText;
        TextView stateText;
    }
}
