/*
 * Shows the saved hotel address and lets the user replace it. The button opens
 * SelectAddressActivity with request code 1, passing in the current address. A RESULT_OK reply has
 * its "address" extra saved through App, and then the label is refreshed.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import app.model.Address2;

/**
 * Hotel mode settings, reached through the PIN on the home screen: the hotel's pickup address,
 * which MainActivity puts into every new order.
 */
public class HotelAddressActivity extends Activity {
    private TextView addressTextView;

    private void updateAddressView() {
        Address2 address = App.getInstance().getSavedHotelAddress();
        // When no address has been saved yet, a placeholder string is shown instead.
        addressTextView.setText(address == null ? getString(R.string.hotel_address_not_set) : address.toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes leave the saved address unchanged.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            App.getInstance().saveHotelAddress(data.getParcelableExtra("address"));
            updateAddressView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_address);

        findViewById(R.id.top_bar_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addressTextView = (TextView) findViewById(R.id.hotel_address_tv);
        findViewById(R.id.hotel_address_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HotelAddressActivity.this, SelectAddressActivity.class)
                        .setAction("ActionAddressFrom").putExtra("address", App.getInstance().getSavedHotelAddress());
                startActivityForResult(intent, 1);
            }
        });
        // Fills the label on first display; later changes arrive through onActivityResult.
        updateAddressView();
    }
}
