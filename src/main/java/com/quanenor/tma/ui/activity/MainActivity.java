/*
 * Shows the app's home menu, whose buttons lead to new orders, current orders, history, the
 * profile and a call, with a different set in hotel mode. A background HandlerThread is started in
 * onCreate and quit in onDestroy. On each resume it refreshes every current order: each order key
 * gets a GetOrderDataRunnable, and its reply either stores the order's details or starts a removal
 * request. Changes to the current-orders map are made back on the UI thread, and a protocol error
 * from the server connection shows the app's actualization dialog.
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
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import app.api.ServerApi;
import app.model.GeoPoint;
import app.core.data.remote.api.result.ApiResult;
import requests.IdTask;
import net.melroro.ServerConnection;
import app.protocol.message.ErrorReply;
import app.taxi.mobile.ui.dialog.CorporateListDialog;
import base.core.common.ui.dialog.PinDialog;

public class MainActivity extends Activity implements ServerConnection.Listener {
    private Tracker tracker;

    /**
     * Posts to workerThread's looper. It is set in startWorker, which onCreate calls before
     * onResume posts order refreshes.
     */
    private Handler backgroundHandler = null;
    private HandlerThread workerThread = null;

    private void startWorker() {
        workerThread = new HandlerThread("MainActivity", Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        backgroundHandler = new Handler(workerThread.getLooper());
    }

    /**
     * quit() discards messages still queued, including the 5 second retries, without running them.
     */
    private void stopWorker() {
        if (workerThread != null) {
            workerThread.quit();
            workerThread = null;
        }
        workerThread = null;
    }

    /**
     * Posts one refresh per key of the current-orders map. The map is read here on the UI thread
     * and changed only through runOnUiThread in this class, so those changes never interleave with
     * this loop. key.latitude is what gets logged as the order id.
     */
    private void updateOrders() {
        for (GeoPoint key : App.getInstance().getCurrentOrders().keySet()) {
            Log.d("MainActivity", "Update orderId=" + key.latitude);
            backgroundHandler.post(new GetOrderDataRunnable(key));
        }
    }

    /**
     * A PIN equal to the hotel mode PIN opens HotelAddressActivity. Any other PIN only shows a
     * toast.
     */
    public void showPinDialog() {
        PinDialog dialog = new PinDialog(this);
        dialog.setCallback(new PinDialog.PinCallback() {
            @Override
            public void onPinEntered(String pin) {
                if (pin.equals(App.getInstance().getHotelModePin())) {
                    startActivity(new Intent(MainActivity.this, HotelAddressActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } else {
                    App.getInstance().showToast(R.string.incorrect_pin);
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onFailure() {

    }

    @Override
    public void onProtocolError() {
        // The listener call may arrive off the UI thread, so the dialog is shown through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                App.getInstance().showActualizationDialog(MainActivity.this);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.getInstance().isSensorOrientationEnabled()) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        if (App.getInstance().isHotelModeEnabled()) {
            this.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        tracker = App.getInstance().getAnalyticsTracker();

        setContentView(R.layout.activity_main);

        startWorker();

        Button newOrderBtn = (Button) findViewById(R.id.new_order_btn);
        Button newHotelOrderBtn = (Button) findViewById(R.id.new_order_hotel_btn);
        View.OnClickListener newOrderListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newOrderIntent = new Intent(MainActivity.this, NewOrderActivity.class);
                // In hotel mode with a saved hotel address, that address goes into the new order
                // as the address_from extra.
                if (App.getInstance().isHotelModeEnabled() && App.getInstance().getSavedHotelAddress() != null) {
                    newOrderIntent.putExtra("address_from", App.getInstance().getSavedHotelAddress());
                }
                newOrderIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(newOrderIntent);
            }
        };
        // Hotel mode uses its own new-order button. Only one of the two buttons is shown, and both
        // share the listener.
        if (App.getInstance().isHotelModeEnabled()) {
            newHotelOrderBtn.setOnClickListener(newOrderListener);
            newHotelOrderBtn.setVisibility(View.VISIBLE);
            newOrderBtn.setVisibility(View.GONE);
        } else {
            newOrderBtn.setOnClickListener(newOrderListener);
            newOrderBtn.setVisibility(View.VISIBLE);
            newHotelOrderBtn.setVisibility(View.GONE);
        }
        Button currentOrdersBtn = (Button) findViewById(R.id.current_orders_btn);
        currentOrdersBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, CurrentOrdersActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        });
        Button historyOrdersBtn = (Button) findViewById(R.id.history_orders_btn);
        // History is offered only when it is enabled and hotel mode is off.
        if (App.getInstance().isHistoryOrdersEnabled() && !App.getInstance().isHotelModeEnabled()) {
            historyOrdersBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, HistoryOrdersListActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            });
        }else{
            historyOrdersBtn.setVisibility(View.GONE);
        }
        Button myProfileBtn = (Button) findViewById(R.id.my_profile_btn);
        View myProfileContainer = findViewById(R.id.my_profile_container);
        // In hotel mode the profile button is replaced by a container that asks for the PIN.
        if (App.getInstance().isHotelModeEnabled()) {
            myProfileBtn.setVisibility(View.GONE);
            myProfileContainer.setVisibility(View.VISIBLE);
            myProfileContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPinDialog();
                }
            });
        } else {
            myProfileBtn.setVisibility(View.VISIBLE);
            myProfileContainer.setVisibility(View.GONE);
            myProfileBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this,
                            MyProfileActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            });
        }
        Button callBtn = (Button) findViewById(R.id.call_btn);
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With more than one corporate entry the user picks whom to call. Otherwise the
                // single phone is dialled, and an empty or null phone shows a toast.
                if (App.getInstance().getCorporateList().size() > 1) {
                    new CorporateListDialog(MainActivity.this).show();
                } else {
                    String phone = App.getInstance().getCorporatePhone();
                    if (phone == null || phone.isEmpty()) {
                        App.getInstance().showToast(R.string.corporate_phone_number_not_set);
                        return;
                    }
                    App.getInstance().callPhone(phone);
                }
            }
        });
        // No call button in hotel mode.
        if (App.getInstance().isHotelModeEnabled()) {
            callBtn.setVisibility(View.GONE);
        }

        App.getInstance().registerFcm();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopWorker();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracker.setScreenName("MainActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        App.getInstance().ensureSession();

        updateOrders();
    }

    /**
     * On the worker thread, asks the server to remove the order under key with action 2. The order
     * leaves the local map, on the UI thread, only when the server reports success; a failed or
     * null result leaves it in place.
     */
    class RemoveOrderRunnable implements Runnable {
        GeoPoint key;

        public RemoveOrderRunnable(GeoPoint key) {
            this.key = key;
        }

        @Override
        public void run() {
            ServerApi serverApi = new ServerApi(App.getInstance().getCredentials(), App.getInstance().getCorporateLicence());
            ApiResult result = serverApi.addRemoveOrder(key, 2, null, null, null, null);
            if (result != null && result.isSuccess()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getCurrentOrders().remove(key);
                    }
                });
            }
        }
    }

    /**
     * Fetches one order's state through IdTask. It uses key.latitude as the id, the corporate
     * address found for licence key.longitude, and this activity as the connection listener.
     */
    class GetOrderDataRunnable extends IdTask {
        GeoPoint key;
        ErrorReply reply;

        public GetOrderDataRunnable(GeoPoint key) {
            super(key.latitude, MainActivity.this, App.getInstance()
                    .getCorporateAddressByLicence(key.longitude));
            this.key = key;
        }

        @Override
        public void onFailure(int error) {
            // Only error 2 is retried, with a new task every 5 seconds and no limit until the
            // worker quits. Other errors are ignored.
            if (error == 2) {
                Log.e("GetOrderDataRunnable",
                        "Failed to get order data for orderId="
                                + key.latitude + ". Try again!");
                backgroundHandler
                        .postDelayed(new GetOrderDataRunnable(key), 5000);
            }
        }

        @Override
        public void onSuccess(ErrorReply response) {
            Log.d("GetOrderDataRunnable",
                    "GetOrderDataReplay orderId=" + key.latitude + " m_status="
                            + response.code);
            // Kept on this runnable so the UI-thread block below can read it.
            reply = response;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Code 1 stores the order details, and code 2 sends a removal request back to
                    // the worker thread. Other codes change nothing.
                    if (reply.code == 1) {
                        App.getInstance().addCurrentOrder(key,
                                reply.details);
                    }
                    if (reply.code == 2) {
                        Log.d("GetOrderDataRunnable", "Remove order from http server orderId=" + key.latitude);
                        backgroundHandler.post(new RemoveOrderRunnable(key));
                    }
                }
            });
        }
    }
}
