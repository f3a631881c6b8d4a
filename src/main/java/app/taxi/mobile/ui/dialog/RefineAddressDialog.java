/*
 * Shows a wait message with an empty list and starts NearbyAddressesTask with the address given to
 * the constructor. The task asks AddressService, on a background thread, for addresses near that
 * latitude and longitude. onPostExecute runs back on the main thread, adds only the located
 * results to the adapter, and then hides the message or replaces it with a not-found text. Tapping
 * a row dismisses the dialog and reports that address.
 */
package app.taxi.mobile.ui.dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import app.address.lookup.AddressService;
import app.model.Address2;
import app.ui.adapter.AddressAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers the addresses the geocoder finds around a located address; a tap hands the chosen one to
 * the listener.
 */
public class RefineAddressDialog extends FormDialog {

    public interface OnAddressSelectedListener {
        void onAddressSelected(Address2 address);
    }

    private Address2 address;
    private OnAddressSelectedListener listener = null;

    private TextView messageView;
    private AddressAdapter adapter;

    public RefineAddressDialog(Context context, Address2 address) {
        super(context);
        this.address = address;
    }

    public void setListener(OnAddressSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogLayout(R.layout.dialog_list);

        ((TextView) findViewById(R.id.dialog_title_tv)).setText(R.string.refine_address_dialog_title);
        messageView = (TextView) findViewById(R.id.dialog_message_tv);
        messageView.setText(R.string.please_wait);
        messageView.setVisibility(View.VISIBLE);
        // There is no OK step: a choice is made only by tapping a row.
        findViewById(R.id.dialog_ok_btn).setVisibility(View.GONE);

        // The adapter starts empty and is filled only in onPostExecute, so the list has no rows
        // until the search returns.
        adapter = new AddressAdapter(getContext(), new ArrayList<Address2>());
        ListView listView = (ListView) findViewById(R.id.dialog_lv);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (listener != null) {
                    // The tapped position indexes the adapter, which holds only the located
                    // addresses that were added.
                    listener.onAddressSelected(adapter.getItem(position));
                }
            }
        });

        new NearbyAddressesTask().execute(address);
    }

    private class NearbyAddressesTask extends AsyncTask<Address2, Void, List<Address2>> {
        @Override
        protected List<Address2> doInBackground(Address2... params) {
            // Only the first parameter is used, and only its coordinates. The search mode comes
            // from App at the time the task runs.
            return new AddressService(App.getInstance().getSearchMode()).findNearby(params[0].latitude, params[0].longitude);
        }

        @Override
        protected void onPostExecute(List<Address2> addresses) {
            // A null reply is treated like an empty one and falls through to the not-found message
            // below.
            if (addresses != null) {
                for (Address2 nearby : addresses) {
                    if (nearby.isLocated()) {
                        adapter.add(nearby);
                    }
                }
            }
            // The check runs after filtering, so a reply in which no address is located also shows
            // the not-found message.
            if (adapter.isEmpty()) {
                messageView.setText(R.string.could_not_find_address);
            } else {
                messageView.setVisibility(View.GONE);
            }
        }
    }
}
