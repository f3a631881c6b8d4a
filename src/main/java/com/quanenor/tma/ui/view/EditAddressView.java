/*
 * Offers an address picker with two tabs: a search tab, where typed text is sent to a place
 * autocomplete adapter after a short delay, and a history tab listing saved addresses taken from
 * App. Choosing a history row, pressing Done with a single result, receiving a selection broadcast
 * for a result row, or a successful my-location lookup all hand an address to
 * OnAddressSelectedListener. setOnAddressChangeListener must therefore be called before the user
 * can interact. Result-row taps arrive as a broadcast that selectionReceiver handles only between
 * registerSelectionReceiver and unregisterSelectionReceiver. Server removal and nearby-address
 * lookup run in AsyncTasks, whose results update the list or the listener on the UI thread.
 */
package com.quanenor.tma.ui.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import app.api.AlertHelper;
import app.api.ServerApi;
import app.model.Address2;
import shared.app.core.client.api.result.RemoveHistoryAddressResult;
import app.address.lookup.AddressService;
import app.ui.adapter.AddressHistoryAdapter;
import app.ui.adapter.PlaceAutoCompleteAdapter;
import app.ui.dialog.MessageDialog;
import app.geo.Coordinates;
import app.geo.LocationHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EditAddressView extends LinearLayout {

    protected EditText searchEditText;
    protected ImageButton clearSearchButton;
    protected ExpandedListView autoCompleteList;
    protected PlaceAutoCompleteAdapter autoCompleteAdapter;
    protected Button closeButton;
    protected Context context;
    protected RelativeLayout autoCompleteParent;
    protected View myLocationButton;

    protected ImageView searchIcon;
    protected ImageView historyIcon;
    protected View searchView;
    protected View historyAddressesView;
    protected ListView historyList;
    protected ArrayAdapter<Address2> historyAdapter;

    /**
     * Set only through setOnAddressChangeListener, which ignores null; the selection paths call it
     * without a null check.
     */
    protected OnAddressSelectedListener addressChangeListener;

    /**
     * The delayed filter request that has not run yet, kept so the next text change can cancel it.
     */
    private FilterRunnable pendingFilter = null;

    /**
     * Search mode read once from App in initView and shared by the autocomplete adapter and
     * LocationLookupTask.
     */
    private int searchRegion = 0;

    public EditAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    private void initView(Context context) {
        this.context = context;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_edit_address, this, true);

        closeButton = (Button) findViewById(R.id.close_btn);

        clearSearchButton = (ImageButton) findViewById(R.id.del_search_btn);
        clearSearchButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                searchEditText.setText(null);
            }
        });

        myLocationButton = findViewById(R.id.my_location_btn);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location location = LocationHelper.getInstance().getLastLocation();
                // A null last location, or a fix at exactly 0 latitude or 0 longitude, counts as
                // no location and shows the could-not-find toast instead of starting a lookup.
                if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0) {
                    new LocationLookupTask().execute(new Coordinates(location.getLatitude(), location.getLongitude()));
                } else {
                    App.getInstance().showToast(getContext().getString(R.string.could_not_find_address));
                }
            }
        });

        searchRegion = App.getInstance().getSearchMode();

        autoCompleteList = (ExpandedListView) findViewById(R.id.search_autocomplete_list);
        autoCompleteAdapter = new PlaceAutoCompleteAdapter(context, true, searchRegion);
        autoCompleteAdapter.setListView(autoCompleteList);
        autoCompleteAdapter.setMaxResults(1);
        autoCompleteList.setAdapter(autoCompleteAdapter);

        autoCompleteParent = (RelativeLayout) findViewById(R.id.expanded_listview_parent);

        searchEditText = (EditText) findViewById(R.id.search_act_search_et);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int textLength = editable.length();
                // INVISIBLE rather than GONE keeps the clear button's layout space when the field
                // is empty.
                clearSearchButton.setVisibility(textLength > 0 ? View.VISIBLE : View.INVISIBLE);
                // Three or more characters start a delayed search: each change cancels the pending
                // FilterRunnable and posts a new one 900 ms later, so typing "abc" then "abcd"
                // within 900 ms filters only "abcd". The my-location button is hidden while a
                // query is active.
                if (textLength > 2) {
                    myLocationButton.setVisibility(View.GONE);
                    if (pendingFilter != null) {
                        removeCallbacks(pendingFilter);
                    }
                    pendingFilter = new FilterRunnable(editable.toString());
                    postDelayed(pendingFilter, 900);
                } else {
                    // Below three characters any pending search is dropped, the adapter is
                    // filtered with an empty string and the my-location button comes back.
                    if (pendingFilter != null) {
                        removeCallbacks(pendingFilter);
                    }
                    pendingFilter = null;
                    autoCompleteAdapter.getFilter().filter("");
                    myLocationButton.setVisibility(View.VISIBLE);
                }
            }
        });
        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                                     @Override
                                                                     public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                                                         if (actionId == EditorInfo.IME_ACTION_DONE) {
                                                                             // Done selects only when exactly one row view
                                                                             // exists, reading the item at position 0; returning
                                                                             // false lets the default editor action handling run
                                                                             // as well.
                                                                             if (autoCompleteList.getChildCount() == 1) {
                                                                                 Address2 address = (Address2) autoCompleteList.getItemAtPosition(0);
                                                                                 selectAddress(address);
                                                                             }
                                                                         }
                                                                         return false;
                                                                     }
                                                                 }

        );

        searchView = findViewById(R.id.search);
        historyAddressesView = findViewById(R.id.history_addresses);
        searchIcon = (ImageView) findViewById(R.id.search_iv);
        searchIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showTab(1);
            }
        });
        historyIcon = (ImageView) findViewById(R.id.history_addresses_iv);
        historyIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showTab(2);
            }
        });
        historyAdapter = new AddressHistoryAdapter(context, new ArrayList<Address2>());
        historyList = (ListView) findViewById(R.id.history_addresses_lv);
        historyList.setAdapter(historyAdapter);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                addressChangeListener.onAddressSelected(historyAdapter.getItem(position));
            }
        });
        historyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                MessageDialog messageDialog = new MessageDialog(EditAddressView.this.context, EditAddressView.this.context.getString(R.string.delete_history_address), null);
                messageDialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The item is read when YES is tapped, using the position captured at the
                        // long press.
                        new RemoveHistoryAddressTask(historyAdapter.getItem(position)).execute();
                    }
                });
                messageDialog.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });
                messageDialog.show();
                // Consumed, so that the list does not also take the press as a click selecting it.
                return true;
            }
        });

        // isInEditMode is true in the layout editor preview, where history loading, the height
        // listener and tab setup are skipped and only the inflated views are shown.
        if (!isInEditMode()) {
            loadHistoryAddresses();
            setupHeightListener();
            showTab(1);
        }
    }

    /**
     * Caps the autocomplete list's height to its parent's height once the parent has been laid
     * out.
     */
    private void setupHeightListener() {
        if (autoCompleteParent == null) {
            return;
        }
        autoCompleteParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (autoCompleteList == null) return;
                // The listener removes itself on its first call, so the cap is taken only from the
                // parent's first layout; setMaxHeight ignores later calls anyway.
                autoCompleteParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                autoCompleteList.setMaxHeight(autoCompleteParent.getMeasuredHeight());
                autoCompleteList.invalidate();
            }
        });
    }

    /**
     * Tab 1 shows search and any other value shows history; the two icons swap between enabled and
     * disabled drawables to mark the active tab.
     */
    private void showTab(int selectedTab) {
        if (selectedTab == 1){
            searchView.setVisibility(VISIBLE);
            searchIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_search));
            historyAddressesView.setVisibility(GONE);
            historyIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_favorite_disabled));
        } else {
            searchView.setVisibility(GONE);
            searchIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_search_disabled));
            historyAddressesView.setVisibility(VISIBLE);
            historyIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_favorite));
        }
    }

    /**
     * Must follow a registerSelectionReceiver on the same context; Android throws
     * IllegalArgumentException when unregistering a receiver that is not registered.
     */
    public void unregisterSelectionReceiver() {
        context.unregisterReceiver(selectionReceiver);
    }

    public void registerSelectionReceiver() {
        // The adapter's broadcast comes from this app only; Android 14 requires saying so.
        ContextCompat.registerReceiver(context, selectionReceiver, new IntentFilter(
                "broadcast.place_auto_complete_adapter_item_selected"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Null is ignored; any other address goes straight to the listener.
     */
    public void selectAddress(Address2 address) {
        if (address != null) {
            addressChangeListener.onAddressSelected(address);

        }
    }

    /**
     * Both extras default to -1, so an intent without them does nothing. viewType 0 copies the
     * row's display text into the search field with the cursor at the end; that fires the
     * TextWatcher and starts a new delayed search when the text has three or more characters.
     * viewType 1 selects the row's address.
     */
    BroadcastReceiver selectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("viewType", -1);
            int position = intent.getIntExtra("itemPosition", -1);

            if (type == 0) {
                if (position >= 0) {
                    Address2 address = (Address2) autoCompleteList.getItemAtPosition(position);
                    searchEditText.setText(address.getDisplayText());
                    searchEditText.setSelection(address.getDisplayText().length());

                }
            } else if (type == 1) {
                if (position >= 0) {
                    Address2 address = (Address2) autoCompleteList.getItemAtPosition(position);
                    selectAddress(address);
                }
            }
        }
    };

    /**
     * Rebuilds the history list from App's hotel addresses in descending type order; a null list
     * from App leaves it empty. The sort works on the list object App returned.
     */
    protected void loadHistoryAddresses() {
        historyAdapter.clear();
        ArrayList<Address2> addresses = App.getInstance().getHotelAddresses();
        if (addresses != null) {
            Collections.sort(addresses, new AddressComparator());
            for (Address2 address : addresses) {
                historyAdapter.add(address);
            }
        }
        historyAdapter.notifyDataSetChanged();
    }


    public void setOnAddressChangeListener(OnAddressSelectedListener listener) {
        if (listener != null) {
            this.addressChangeListener = listener;
        }
    }

    public void setOnCloseButtonClickListener(OnClickListener onClickListener) {
        if (onClickListener != null && closeButton != null) {
            closeButton.setOnClickListener(onClickListener);
        }
    }

    /**
     * A null or unlocated address clears the field. An address with source 2 and a non-empty venue
     * shows the venue, any other shows its display text, with the cursor put at the end; setting
     * the text also runs the TextWatcher.
     */
    public void setSearchAddress(Address2 address) {
        if (address == null || !address.isLocated()) {
            searchEditText.setText(null);
            return;
        }

        String text = null;
        if (address.source == 2 && !TextUtils.isEmpty(address.venue)) {
            text = address.venue;
        } else {
            text = address.getDisplayText();
        }
        searchEditText.setText(text);
        searchEditText.setSelection(text.length());
    }

    /**
     * Orders by descending type: compare(type 1, type 3) gives 3 - 1 = 2, which is positive, so
     * the type-3 address sorts first.
     */
    public static class AddressComparator implements Comparator<Address2> {
        @Override
        public int compare(Address2 lhs, Address2 rhs) {
            return rhs.type - lhs.type;
        }
    }

    public interface OnAddressSelectedListener {
        public void onAddressSelected(Address2 address);
    }

    /**
     * Holds the query captured when it was posted, so later edits do not change what it filters;
     * postDelayed runs it on the UI thread.
     */
    private class FilterRunnable implements Runnable {
        private String query;
        public FilterRunnable(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            autoCompleteAdapter.getFilter().filter(query);
        }
    }

    /**
     * Sends the removal to the server off the UI thread. A successful result removes the address
     * from App's store, shows a toast and reloads the list; any other result, null included, goes
     * to AlertHelper.
     */
    private class RemoveHistoryAddressTask extends AsyncTask <Void, Void, RemoveHistoryAddressResult> {

        private Address2 address;

        public RemoveHistoryAddressTask(Address2 address) {
            super();
            this.address = address;
        }

        @Override
        protected RemoveHistoryAddressResult doInBackground(Void... params) {
            // A new ServerApi is built for each task from the current credentials and corporate
            // licence.
            ServerApi serverApi = new ServerApi(App.getInstance().getCredentials(), App.getInstance().getCorporateLicence());

            return serverApi.removeHistoryAddress(address);
        }

        @Override
        protected void onPostExecute(RemoveHistoryAddressResult result) {
            super.onPostExecute(result);
            if (result != null && result.isSuccess()) {
                App.getInstance().removeHotelAddress(address);
                App.getInstance().showToast(R.string.hisotry_address_removed);
                loadHistoryAddresses();
            } else {
                AlertHelper.showResultError(context, result, null);
            }
        }
    }

    /**
     * Looks up an address for the given coordinates: a loading toast first, findNearby in the
     * background, then the result goes to the listener on the UI thread.
     */
    private class LocationLookupTask extends AsyncTask<Coordinates, Void, Address2> {

        private Address2 fallbackAddress = null;

        public LocationLookupTask() {
        }

        @Override
        protected void onPreExecute() {
            App.getInstance().showToast(getContext().getString(R.string.address_loading));
        }

        @Override
        protected Address2 doInBackground(Coordinates... params) {
            // Called with no coordinates it returns null, which leads to the fallback or toast
            // path.
            if (params.length <= 0) return null;

            AddressService addressService = new AddressService(searchRegion);
            List<Address2> addresses = addressService.findNearby(params[0].latitude, params[0].longitude);
            Address2 address = null;
            if (addresses.size() > 0) {
                // The first located entry wins and unlocated ones are skipped; for [unlocated, A,
                // B] with A and B located, A is returned.
                for (Address2 a : addresses) {
                    if (a.isLocated()) {
                        address = a;
                        break;
                    }
                }
            }

            return address;
        }

        @Override
        protected void onPostExecute(Address2 result) {
            if (result != null) {
                addressChangeListener.onAddressSelected(result);
            } else {
                // With no located result and no fallbackAddress, the user sees the could-not-find
                // toast.
                if (fallbackAddress != null) {
                    addressChangeListener.onAddressSelected(fallbackAddress);
                } else {
                    App.getInstance().showToast(getContext().getString(R.string.could_not_find_address));
                }
            }
        }
    }
}
