/*
 * Supplies address suggestions for an auto-complete field and renders them as rows with a title, a
 * subtitle and two tap areas. The filter looks up addresses on a background thread through
 * AddressService, near the device's last location or else the corporate coordinates. Then, on the
 * UI thread, it replaces the adapter's contents with the located results, capped by maxResults.
 * Taps are not handled here: each row sends a broadcast carrying its position and which area was
 * tapped, so a registered receiver must act on the selection.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import app.address.lookup.AddressService;
import app.geo.Coordinates;
import app.geo.LocationHelper;
import app.model.Address2;
import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;
import com.quanenor.tma.ui.view.ExpandedListView;

import java.util.ArrayList;
import java.util.List;

public class PlaceAutoCompleteAdapter extends ArrayAdapter<Address2> {
    private final LayoutInflater inflater;

    private final boolean positiveIds;

    private Context context;
    private int maxResults;
    public ExpandedListView listView;
    /**
     * Passed to each AddressService the filter creates; the constructor overwrites this default.
     */
    private int searchMode = 0;

    // Filter that looks up addresses for the typed text
    private final Filter filter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            if (resultValue == null) {
                return null;
            }

            Address address = (Address) resultValue;
            return address.getAddressLine(0);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            filterResults.values = new ArrayList<Address2>();

            filterResults.count = 0;
            if (constraint != null && constraint.toString().trim().length() > 0) {
                AddressService addressService = new AddressService(searchMode);
                Coordinates coords;
                Location gpsLoc = LocationHelper.getInstance().getLastLocation();
                // A missing fix, or one with latitude or longitude exactly zero, falls back to the
                // corporate coordinates.
                if (gpsLoc == null || gpsLoc.getLatitude() == 0.0f || gpsLoc.getLongitude() == 0.0f) {
                    coords = App.getInstance().getCorporateCoordinates();
                } else {
                    coords = new Coordinates(gpsLoc.getLatitude(), gpsLoc.getLongitude());
                }

                List<Address2> addresses = addressService.findByName(constraint.toString(), coords.latitude, coords.longitude);

                filterResults.values = addresses;
                filterResults.count = addresses.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            if (filterResults.values != null) {
                // only located addresses are added, up to maxResults (-1 means no limit)

                PlaceAutoCompleteAdapter.this.clear();
                int addedCount = 0;
                // values is cast to ArrayList, so the list returned by findByName has to be one.
                // The limit check comes before the located check, so skipped unlocated addresses
                // do not count: with maxResults 2 and results X (unlocated), A, B, C, rows A and B
                // are added.
                for (Address2 address : (ArrayList<Address2>) filterResults.values) {
                    if (addedCount == maxResults) {
                        break;
                    }
                    if (!address.isLocated()) continue;
                    PlaceAutoCompleteAdapter.this.add(address);
                    addedCount++;
                }
                // The limit lasts for one publish only: it is reset to no limit here, so
                // setMaxResults has to be called again before each filter run that should be
                // capped.
                maxResults = -1;
                PlaceAutoCompleteAdapter.this.notifyDataSetChanged();

                // Applies only when setListView was called; invalidateViews makes the list redraw
                // its rows with the new data.
                if (listView != null) {
                    listView.updateHeight();
                    listView.invalidateViews();
                }
            }
        }
    };
    private static final StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
    private final ForegroundColorSpan boldColor;

    public PlaceAutoCompleteAdapter(Context context, boolean positiveIds, int searchMode) {
        super(context, 0);
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.positiveIds = positiveIds;
        maxResults = -1;
        this.searchMode = searchMode;
        boldColor = new ForegroundColorSpan(context.getResources().getColor(R.color.text_main));
    }

    /**
     * Each bind replaces the listener, so a recycled view reports its current position, not the
     * one it was first bound to.
     */
    private void setItemClickListener(View v, final int position, final int viewType) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();

                intent.setAction("broadcast.place_auto_complete_adapter_item_selected");
                intent.putExtra("itemPosition", position);
                intent.putExtra("viewType", viewType);

                context.sendBroadcast(intent);
            }
        });
    }

    public void setListView(ExpandedListView listView) {
        this.listView = listView;
    }

    public void setMaxResults(int maxResults) {
        this.maxResults = maxResults;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public long getItemId(int position) {
        // For position 0 this gives 1 with positiveIds set and -1 otherwise, so ids are never zero
        // and the two modes never overlap.
        return positiveIds ? position + 1 : -position - 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = inflater.inflate(R.layout.autocomplete_list_item, null);
        } else {
            view = convertView;
        }

        TextView mainTextView = (TextView) view.findViewById(R.id.search_list_item_text);
        TextView subtitleTextView = (TextView) view.findViewById(R.id.search_list_item_text2);
        ImageView dividerView = (ImageView) view.findViewById(R.id.search_list_item_divider);
        View acceptButton = view.findViewById(R.id.search_list_item_accept_button);
        View addressView = view.findViewById(R.id.autocomplete_address_view);

        if (position == getCount() - 1) { // last item in list, hide divider
            dividerView.setVisibility(View.INVISIBLE);
        } else {
            dividerView.setVisibility(View.VISIBLE);
        }

        Address2 place = getItem(position);
        mainTextView.setText(place.getDisplayText());
        subtitleTextView.setText(place.label);

        // The accept button reports viewType 0 and the address area reports viewType 1.
        setItemClickListener(acceptButton, position, 0);
        setItemClickListener(addressView, position, 1);

        return view;
    }
}
