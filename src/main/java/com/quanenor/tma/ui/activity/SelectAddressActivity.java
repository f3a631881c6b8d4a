/*
 * Opens an address editor seeded from the incoming "address" extra and answers through
 * onAddressSelected. An allowed address ends the activity with RESULT_OK. A refused one opens a
 * dialog listing suggestions, and picking one feeds it back into onAddressSelected, so it goes
 * through the same validator check. The validator gets the city polygons once in onCreate. The
 * editor's selection receiver is registered only between onResume and onPause.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;
import com.quanenor.tma.ui.view.EditAddressView;

import app.address.validation.AddressValidator;
import app.address.validation.polygon.SuggestedAddress;
import app.geo.LocationHelper;
import app.model.Address2;

import java.util.List;

/**
 * Picks the pickup (action ActionAddressFrom) or destination (ActionAddressTo) address with
 * EditAddressView and returns it as the extra "address". An address inside a restricted polygon
 * is refused and the polygon's suggested addresses are offered instead.
 */
public class SelectAddressActivity extends Activity implements EditAddressView.OnAddressSelectedListener {

    private EditAddressView editAddressView;
    /**
     * Gets its polygons once in onCreate; onAddressSelected reads getSuggestions right after a
     * refused isAllowed call.
     */
    private AddressValidator validator = new AddressValidator();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_address);
        // Any action other than ActionAddressTo, including no action at all, gives the pickup
        // title.
        setTitle("ActionAddressTo".equals(getIntent().getAction()) ? R.string.select_address_to : R.string.select_address_from);

        // The search focus point and "my location" read the last known position.
        LocationHelper.getInstance().requestLocation(null);

        validator.setPolygons(App.getInstance().getCityPolygons());
        editAddressView = (EditAddressView) findViewById(R.id.edit_address_view);
        editAddressView.setOnAddressChangeListener(this);
        editAddressView.setOnCloseButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Seeds the editor with the caller's address; when the extra is absent, null is passed.
        editAddressView.setSearchAddress(getIntent().getParcelableExtra("address"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        editAddressView.registerSelectionReceiver();
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, matching the registration in onResume, so the
        // receiver is registered only while the activity is resumed.
        editAddressView.unregisterSelectionReceiver();
        super.onPause();
    }

    @Override
    public void onAddressSelected(Address2 address) {
        if (validator.isAllowed(address)) {
            setResult(RESULT_OK, new Intent().putExtra("address", address));
            finish();
            return;
        }
        final List<SuggestedAddress> suggestions = validator.getSuggestions();
        // Names are copied in suggestion order, so the dialog's which index maps straight back to
        // suggestions.get(which).
        String[] names = new String[suggestions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = suggestions.get(i).getName();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.address_not_allowed)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen suggestion goes through the same check as a typed address; if
                        // it is refused too, another suggestions dialog opens.
                        onAddressSelected(new Address2(suggestions.get(which)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
