/*
 * Polls the order's status on a background HandlerThread. onResume posts an OrderStatusTask, and
 * each reply is handled on the UI thread, which shows the state and posts the next task 3000 ms
 * later. A polling flag and a pollRound counter, both written only on the UI thread, end the chain
 * on pause, on a finished state, or when a newer resume has started its own chain. The worker
 * thread lives from onCreate to onDestroy. Protocol errors open the actualization dialog, while
 * the listener's plain failure callback does nothing.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import app.model.GeoPoint;
import app.protocol.message.Schedule;
import app.protocol.model.Order;
import app.protocol.model.StatusCode;
import app.protocol.model.TripInfo;
import app.ui.adapter.CurrentOrderAdapter;
import net.melroro.ServerConnection;
import requests.LongIdTask;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Follows one order: its state and its taxi, polled every 3 s from the order's corporate until the
 * order is finished. The "order" extra is the order key: latitude is the order id, longitude the
 * licence.
 */
public class WatchOrderActivity extends Activity implements ServerConnection.Listener {
    private Tracker tracker;

    /**
     * Bound to workerThread's looper; every OrderStatusTask is posted here, both the first one
     * from onResume and each rescheduled one.
     */
    private Handler backgroundHandler = null;
    private HandlerThread workerThread = null;

    private GeoPoint orderKey;

    /**
     * True between onResume and onPause, and cleared early by a finished state. A reply that finds
     * it false ends the chain.
     */
    private boolean polling = false;
    /**
     * Raised on every resume, while each task keeps the value from when it was built. For example,
     * a pause and resume raise it from 1 to 2, and a round-1 reply that arrives later does not
     * reschedule, so only one chain polls at a time.
     */
    private int pollRound = 0;

    /**
     * Used only for its getStateText mapping from a status code to display text; it is given an
     * empty order list.
     */
    private CurrentOrderAdapter stateTexts;

    private TextView stateView;
    private View taxiBlock;
    private TextView taxiNameView;
    private TextView taxiPhoneView;
    private TextView taxiPositionView;

    private void startWorker() {
        workerThread = new HandlerThread("WatchOrderActivity", Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        backgroundHandler = new Handler(workerThread.getLooper());
    }

    private void stopWorker() {
        if (workerThread != null) {
            // quit drops the looper's pending messages, including a task already scheduled 3000 ms
            // ahead.
            workerThread.quit();
        }
        workerThread = null;
    }

    /**
     * Shows the state and, when the reply names one, the taxi. A finished state ends the polling.
     */
    private void showState(StatusCode status, TripInfo taxi) {
        stateView.setText(stateTexts.getStateText(status.code));
        // The taxi block stays hidden until a reply carries a taxi with a non-empty name. Once
        // shown, later replies don't hide it again.
        if (taxi != null && !taxi.name.isEmpty()) {
            taxiNameView.setText(taxi.name);
            taxiPhoneView.setText(taxi.phone);
            taxiPositionView.setText(String.format(Locale.US, "%.5f, %.5f", taxi.latitude, taxi.longitude));
            taxiBlock.setVisibility(View.VISIBLE);
        }
        // A throwaway Order carries the status only so that isFinished can judge it.
        Order order = new Order();
        order.status = status;
        if (order.isFinished()) {
            // With the flag cleared, the reply handler in OrderStatusTask skips rescheduling, so
            // polling stops until the next resume.
            polling = false;
        }
    }

    /**
     * Left empty; retries after a failed poll are handled by OrderStatusTask.onFailure.
     */
    @Override
    public void onFailure() {
    }

    @Override
    public void onProtocolError() {
        // The dialog is posted to the UI thread, where dialogs must be shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                App.getInstance().showActualizationDialog(WatchOrderActivity.this);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = App.getInstance().getAnalyticsTracker();

        setContentView(R.layout.activity_watch_order);

        startWorker();

        // Must be read before any task is built, since each OrderStatusTask constructor reads
        // orderKey.
        orderKey = getIntent().getParcelableExtra("order");
        stateTexts = new CurrentOrderAdapter(this, null, new ArrayList<Order>());

        findViewById(R.id.top_bar_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        stateView = (TextView) findViewById(R.id.order_state_tv);
        taxiBlock = findViewById(R.id.taxi_block);
        taxiNameView = (TextView) findViewById(R.id.taxi_name_tv);
        taxiPhoneView = (TextView) findViewById(R.id.taxi_phone_tv);
        taxiPositionView = (TextView) findViewById(R.id.taxi_position_tv);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopWorker();
    }

    @Override
    protected void onPause() {
        super.onPause();
        polling = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        tracker.setScreenName("WatchOrderActivity");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        App.getInstance().ensureSession();

        polling = true;
        // The new round number invalidates tasks still queued or in flight from before the pause.
        pollRound++;
        backgroundHandler.post(new OrderStatusTask());
    }

    // A resume starts a new round; a task reschedules itself only while polling and in the current round.
    class OrderStatusTask extends LongIdTask {
        /**
         * Field initializers run before the constructor body, so round captures pollRound at
         * construction time, which is always on the UI thread.
         */
        private final int round = pollRound;

        public OrderStatusTask() {
            // Each poll resolves the corporate endpoint again from the licence held in
            // orderKey.longitude.
            super(orderKey.latitude, WatchOrderActivity.this,
                    App.getInstance().getCorporateAddressByLicence(orderKey.longitude));
        }

        @Override
        public void onFailure(int code) {
            Log.e("OrderStatusTask", "Failed to get order status " + code + ". Try again!");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failure is retried after 3000 ms, under the same polling and round checks
                    // as a success.
                    if (polling && round == pollRound) {
                        backgroundHandler.postDelayed(new OrderStatusTask(), 3000);
                    }
                }
            });
        }

        @Override
        public void onSuccess(final Schedule result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Count 1 carries the real state; count 2 is treated as state 10.
                    if (result.count == 1) {
                        showState(result.status, result.info);
                    } else if (result.count == 2) {
                        showState(new StatusCode(10), null);
                    }
                    // Rescheduling comes after showState, so a finished state seen in this very
                    // reply already stops the chain.
                    if (polling && round == pollRound) {
                        backgroundHandler.postDelayed(new OrderStatusTask(), 3000);
                    }
                }
            });
        }
    }
}
