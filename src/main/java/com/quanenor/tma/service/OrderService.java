package com.quanenor.tma.service;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.quanenor.tma.application.App;
import com.quanenor.tma.ui.view.Drawer;

import app.api.ServerApi;
import app.core.data.remote.api.result.ApiResult;
import app.model.GeoPoint;
import app.protocol.message.ErrorReply;
import app.protocol.model.Order;
import net.melroro.ServerConnection;
import requests.IdTask;

import java.util.ArrayList;

/**
 * Keeps the current orders up to date while its screen is in front: between start() and stop() it
 * asks the company server about each cached order every UPDATE_INTERVAL ms, as MainActivity does,
 * stores new details and status changes, drops the orders the server no longer knows, refreshes
 * the current-orders badge of a Drawer on the screen and tells the listener, which may be null.
 */
public class OrderService {

    public interface Listener {
        void onOrdersChanged();
    }

    /**
     * Each round is posted 10 s after the previous one has queued its requests.
     */
    private static final long UPDATE_INTERVAL = 10000;

    private final Activity activity;
    private final Listener listener;
    private final String screenName;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private HandlerThread workerThread = null;
    private Handler worker = null;

    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            // The orders map is read and changed on the UI thread only; the requests go to the
            // worker thread.
            for (GeoPoint key : new ArrayList<>(App.getInstance().getCurrentOrders().keySet())) {
                worker.post(new OrderDataTask(key));
            }
            showOrdersNumber();
            // The runnable reposts itself, so the loop keeps going until stop() removes it.
            mainHandler.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    public OrderService(Activity activity, Listener listener, String screenName) {
        this.activity = activity;
        this.listener = listener;
        this.screenName = screenName;
    }

    public void start() {
        // A second start() while running does nothing, so there is only ever one loop and one
        // worker thread.
        if (workerThread != null) {
            return;
        }
        Log.d(screenName, "OrderService start");
        workerThread = new HandlerThread(screenName, Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        worker = new Handler(workerThread.getLooper());
        mainHandler.post(update);
    }

    /**
     * Requests still queued are dropped with the worker thread.
     */
    public void stop() {
        // The callback is removed first, so no later round can post to a looper that has quit.
        mainHandler.removeCallbacks(update);
        if (workerThread != null) {
            workerThread.quit();
            // It is nulled so that a later start() builds a fresh thread.
            workerThread = null;
        }
    }

    private void showOrdersNumber() {
        // Searches the whole view tree from the decor view, and the first Drawer found depth-first
        // gets the badge.
        Drawer drawer = findDrawer(activity.getWindow().getDecorView());
        if (drawer != null) {
            // The badge shows pending plus in-progress orders, e.g. 2 pending and 1 in progress
            // show 3.
            drawer.setCurrentOrdersNumber(App.getInstance().countPendingOrders() + App.getInstance().countOrdersInProgress());
        }
    }

    private static Drawer findDrawer(View view) {
        if (view instanceof Drawer) {
            return (Drawer) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Drawer drawer = findDrawer(group.getChildAt(i));
                if (drawer != null) {
                    return drawer;
                }
            }
        }
        return null;
    }

    /**
     * Runs on the UI thread. Reply code 1 carries the order's details, code 2 means the order is
     * gone and was already removed from the backend.
     */
    private void onOrderData(GeoPoint key, ErrorReply reply) {
        // The order may have been removed after its request was sent, and such a late reply is
        // ignored.
        if (!App.getInstance().getCurrentOrders().containsKey(key)) {
            return;
        }
        Order order = App.getInstance().getCurrentOrders().get(key);
        if (reply.code == 2) {
            App.getInstance().getCurrentOrders().remove(key);
        } else if (order == null) {
            App.getInstance().addCurrentOrder(key, reply.details);
        } else if (order.status.code != reply.details.status.code) {
            order.status = reply.details.status;
        } else {
            // Nothing changed, so the badge and the listener are not touched.
            return;
        }
        showOrdersNumber();
        if (listener != null) {
            listener.onOrdersChanged();
        }
    }

    class OrderDataTask extends IdTask {
        private final GeoPoint key;

        /**
         * The activity receives connection events only if it implements ServerConnection.Listener.
         */
        OrderDataTask(GeoPoint key) {
            // latitude is the order id and longitude the licence of the company that took it
            super(key.latitude, activity instanceof ServerConnection.Listener ? (ServerConnection.Listener) activity : null,
                    App.getInstance().getCorporateAddressByLicence(key.longitude));
            this.key = key;
        }

        @Override
        public void onSuccess(final ErrorReply reply) {
            // The order is dropped locally only after the backend has also removed it. If that
            // call fails, the order is asked about again in the next round.
            if (reply.code == 2) {
                ServerApi serverApi = new ServerApi(App.getInstance().getCredentials(), App.getInstance().getCorporateLicence());
                ApiResult result = serverApi.addRemoveOrder(key, 2, null, null, null, null);
                if (result == null || !result.isSuccess()) {
                    return;
                }
            } else if (reply.code != 1) {
                // Any other reply code is ignored.
                return;
            }
            // The orders map and the views are changed on the UI thread only.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onOrderData(key, reply);
                }
            });
        }

        @Override
        public void onFailure(int reason) {
            // tried again with the next update
        }
    }
}
