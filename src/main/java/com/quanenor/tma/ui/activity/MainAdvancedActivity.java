/*
 * Collects a pickup address, a dropoff address and a tariff, asks for a price estimate, and passes
 * everything on when ordering. Addresses arrive from the launching intent or back from
 * SelectAddressActivity through onActivityResult (request codes 1 and 2). Each change posts an
 * EstimateTask to a private worker thread. The reply is shown by FixyView on the UI thread and
 * kept as lastEstimate for submitOrder. The worker thread lives from onCreate to onDestroy, and
 * the OrderService runs from onResume to onPause.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;
import com.quanenor.tma.service.OrderService;
import com.quanenor.tma.ui.view.Drawer;
import com.quanenor.tma.ui.view.FixyView;

import app.geo.DateHelper;
import app.geo.OrderDialogs;
import app.model.Address2;
import app.protocol.message.SimulateReplayMessage;
import app.protocol.model.Amount;
import app.protocol.model.Order;
import net.melroro.ServerConnection;
import requests.PagedSearchTask;

/**
 * Home screen of authorization mode 2. The user picks both addresses and a tariff in FixyView,
 * sees the company's estimate, and after the OrderDialogs prompts the order goes on to
 * NewOrderAdvancedActivity.
 */
public class MainAdvancedActivity extends Activity implements ServerConnection.Listener {
    /**
     * Each onResume sends a screen view for this screen through this tracker.
     */
    private Tracker tracker;

    /**
     * Set by startWorker in onCreate. updateEstimate posts to backgroundHandler, so it must not
     * run before onCreate.
     */
    private Handler backgroundHandler = null;
    private HandlerThread workerThread = null;

    /**
     * Started in onResume and stopped in onPause, so order polling happens only while the screen
     * is in front.
     */
    private OrderService orderService = null;

    private Drawer drawer;
    private FixyView fixyView;
    private TextView addressFromView;
    private TextView addressToView;

    /**
     * Both start empty and are replaced by a pick or by the launching intent. The order button and
     * updateEstimate check addressFrom.isLocated() first.
     */
    private Address2 addressFrom = new Address2();
    private Address2 addressTo = new Address2();

    // FixyView selects tariff 2 in its constructor, before the listener is set.
    private int fixyMode = 2;

    /**
     * Holds the latest non-empty estimate reply, or null after a failure or an empty reply.
     */
    private SimulateReplayMessage lastEstimate = null;

    private void startWorker() {
        workerThread = new HandlerThread("MainAdvancedActivity", Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        backgroundHandler = new Handler(workerThread.getLooper());
    }

    private void stopWorker() {
        // The null check makes a second call, or a call before startWorker, do nothing.
        if (workerThread != null) {
            workerThread.quit();
        }
        workerThread = null;
    }

    public boolean hasBothAddresses() {
        // Both addresses must be located here. A located pickup alone is enough for an estimate.
        return addressFrom.isLocated() && addressTo.isLocated();
    }

    /**
     * Price type 2 is estimated, 3 is guaranteed: the fixed price of tariff 2 and an always guaranteed price are
     * guaranteed, as NewOrderAdvancedActivity labels them.
     */
    public int getPriceType() {
        // Example: fixyMode 1 without the always-guaranteed setting gives 2. fixyMode 2, or any
        // mode with that setting on, gives 3.
        return (fixyMode == 2 || App.getInstance().isPriceGuaranteedAlways()) ? 3 : 2;
    }

    /**
     * Hands the route and tariff to NewOrderAdvancedActivity, which places the order. The pickup
     * is as soon as possible, the nearest taxi is asked for and no extra service is chosen here.
     */
    public void submitOrder() {
        // FLAG_ACTIVITY_CLEAR_TOP brings back an existing NewOrderAdvancedActivity in the task and
        // closes the activities above it.
        Intent intent = new Intent(this, NewOrderAdvancedActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("address_from", addressFrom)
                .putExtra("address_to", addressTo)
                .putExtra("pickup_date", 0L)
                .putExtra("fixy_mode", fixyMode)
                .putExtra("selection_type", 1)
                .putExtra("selected_taxi", lastEstimate == null ? null : lastEstimate.detail)
                .putExtra("service_type", 0)
                .putExtra("service_details", "");
        startActivity(intent);
    }

    private void selectAddress(String action, Address2 address, int requestCode) {
        // The current address is the starting value, and the pick returns to onActivityResult with
        // the given request code.
        startActivityForResult(new Intent(this, SelectAddressActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .setAction(action).putExtra("address", address), requestCode);
    }

    private void setAddressFrom(Address2 address) {
        addressFrom = address;
        addressFromView.setText(address.toString());
        // The pickup point picks the corporate that estimates and takes the order.
        App.getInstance().updateCurrentCorporate(address.toLatLng());
    }

    private void setAddressTo(Address2 address) {
        addressTo = address;
        addressToView.setText(address.toString());
    }

    /**
     * The same order as NewOrderAdvancedActivity builds, with only the route and times: the
     * estimate needs nothing else.
     */
    private Order buildOrder() {
        Order order = new Order();
        order.userLogin = App.getInstance().getCredentials().login;
        order.pickupCity = addressFrom.label;
        order.pickupStreet = addressFrom.street;
        order.pickupHouseNumber = addressFrom.houseNumber;
        order.latitude = addressFrom.latitude;
        order.longitude = addressFrom.longitude;
        // Read when the order is built, which is after setAddressFrom has updated the current
        // corporate, so the licence follows the pickup point.
        order.corporateLicence = App.getInstance().getCurrentCorporateLicence();
        order.dropoffCity = addressTo.label;
        order.dropoffStreet = addressTo.street;
        order.dropoffHouseNumber = addressTo.houseNumber;
        order.dropoffLatitude = addressTo.latitude;
        order.dropoffLongitude = addressTo.longitude;
        // Start and end are both now, because the pickup is immediate.
        order.startTime = DateHelper.now();
        order.endTime = order.startTime;
        return order;
    }

    /**
     * Asks the company server for an estimate once the pickup point is located.
     */
    private void updateEstimate() {
        // With only the dropoff set, nothing is posted. A dropoff picked first gets estimated once
        // the pickup arrives.
        if (addressFrom.isLocated()) {
            // buildOrder runs here on the UI thread, so the task carries the field values as they
            // stand at this moment.
            backgroundHandler.post(new EstimateTask(buildOrder()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every accepted pick of either address refreshes the estimate; cancelled picks change
        // nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setAddressFrom(data.getParcelableExtra("address"));
            updateEstimate();
        }
        if (requestCode == 2 && resultCode == RESULT_OK) {
            setAddressTo(data.getParcelableExtra("address"));
            updateEstimate();
        }
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onProtocolError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                App.getInstance().showActualizationDialog(MainAdvancedActivity.this);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.getInstance().isSensorOrientationEnabled()) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // Hotel mode makes this screen full-screen and keeps it from sleeping.
        if (App.getInstance().isHotelModeEnabled()) {
            this.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        tracker = App.getInstance().getAnalyticsTracker();

        setContentView(R.layout.activity_main_advanced);

        // Must run before the updateEstimate call at the end of onCreate, which posts to the
        // worker.
        startWorker();

        // With a null listener, OrderService here only updates the stored orders and the drawer
        // badge.
        orderService = new OrderService(this, null, "MainAdvancedActivity");

        drawer = (Drawer) findViewById(R.id.drawer);
        findViewById(R.id.menu_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.setVisibility(drawer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });

        addressFromView = (TextView) findViewById(R.id.address_from_tv);
        addressFromView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAddress("ActionAddressFrom", addressFrom, 1);
            }
        });
        addressToView = (TextView) findViewById(R.id.address_to_tv);
        addressToView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAddress("ActionAddressTo", addressTo, 2);
            }
        });

        fixyView = (FixyView) findViewById(R.id.fixy_view);
        fixyView.setListener(new FixyView.OnTariffSelectedListener() {
            @Override
            public void onTariffSelected(int tariff) {
                // A tariff change posts no new estimate. Only getPriceType and submitOrder read
                // fixyMode.
                fixyMode = tariff;
            }
        });

        findViewById(R.id.order_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the pickup is checked here; the dropoff may still be unset.
                if (!addressFrom.isLocated()) {
                    App.getInstance().showToast(R.string.start_address_is_incorrect);
                    return;
                }
                new OrderDialogs(MainAdvancedActivity.this).show();
            }
        });

        // A repeated order (CurrentOrdersActivity) comes with its route.
        Address2 from = getIntent().getParcelableExtra("address_from");
        if (from != null) {
            setAddressFrom(from);
        }
        Address2 to = getIntent().getParcelableExtra("address_to");
        if (to != null) {
            setAddressTo(to);
        }
        updateEstimate();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is hidden.
        if (drawer.getVisibility() == View.VISIBLE) {
            drawer.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Quitting drops any estimate requests still queued on the worker.
        stopWorker();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is hidden; onResume starts it again.
        orderService.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracker.setScreenName("MainAdvancedActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        App.getInstance().ensureSession();
        // OrderService keeps the current orders and the drawer's badge up to date.
        orderService.start();
    }

    class EstimateTask extends PagedSearchTask {
        Order order;

        public EstimateTask(Order order) {
            // Nearest taxi, no chosen taxi, no discount and no extra service.
            super(order, 1, 0, new Amount(), "", "", MainAdvancedActivity.this,
                    App.getInstance().getCorporateEndpoint());
            this.order = order;
        }

        @Override
        public void onFailure(int code) {
            // A failure is turned into an empty reply, so FixyView is reset the same way as for a
            // priceless answer.
            Log.i("EstimateTask", "onFailure " + code);
            onSuccess(new SimulateReplayMessage());
        }

        @Override
        public void onSuccess(final SimulateReplayMessage result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failure arrives as an empty reply (status 0), which shows no price.
                    lastEstimate = result.status == 0 ? null : result;
                    // Uses the order the estimate was asked for, not the current addresses, which
                    // may have changed since.
                    fixyView.updatePrices(result, order);
                }
            });
        }
    }
}
