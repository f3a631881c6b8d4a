/*
 * Lets the user choose a date range and lists the orders found for it, newest first. onCreate
 * starts the background HandlerThread, wires the date pickers and the filter button, and sets the
 * range to the current month. Each onResume and each filter tap calls loadOrders, which shows a
 * progress dialog and posts an OrdersLoadTask carrying the corporate list and the user's login.
 * The task's onComplete switches to the UI thread to sort the orders, refill the adapter and show
 * either the list or the empty text. onDestroy quits the thread.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import net.melroro.ServerConnection;
import requests.EntriesBatchTask;
import app.geo.DateHelper;
import app.model.AppConfig;
import app.protocol.model.Order;
import app.ui.adapter.OrderHistoryAdapter;
import app.ui.dialog.DatePickerDialog;
import app.ui.dialog.ProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Shows the user's past orders for a date range, loaded from every corporate's server on a
 * background HandlerThread, the same way BillDetailsListActivity loads bills.
 */
public class HistoryOrdersListActivity extends Activity implements ServerConnection.Listener {
    /**
     * onCreate and pickDate keep fromDate at 00:00:00 and toDate at 23:59:59 of their chosen days.
     */
    private Date fromDate;
    private Date toDate;

    private TextView fromDateTextView;
    private TextView toDateTextView;
    private ListView ordersListView;
    private TextView emptyOrdersTextView;
    private OrderHistoryAdapter ordersAdapter;
    /**
     * Created on the first load and reused after that. It is dismissed by onComplete or onDestroy.
     */
    private ProgressDialog progressDialog;

    /**
     * Both are made in onCreate. The handler queues load tasks on handlerThread's looper, so loads
     * run one after another, off the UI thread.
     */
    private Handler handler;
    private HandlerThread handlerThread;

    class OrdersLoadTask extends EntriesBatchTask {
        public OrdersLoadTask(ArrayList<AppConfig> configs, String login, Date fromDate, Date toDate) {
            super(configs, login, fromDate, toDate, HistoryOrdersListActivity.this);
        }

        @Override
        public void onComplete(final ArrayList<Order> orders) {
            // Views may only be touched on the UI thread, so the result is handled through
            // runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Newest orders first
                    Collections.sort(orders, new Comparator<Order>() {
                        @Override
                        public int compare(Order a, Order b) {
                            // Comparing b to a reverses the natural order, so an order starting at
                            // 10:00 sorts before one starting at 09:00.
                            return b.startTime.compareTo(a.startTime);
                        }
                    });
                    // Clearing first makes each load replace the previous range's results instead
                    // of appending to them.
                    ordersAdapter.clear();
                    ordersAdapter.addAll(orders);
                    // Until the first result arrives, onCreate keeps both views hidden. After
                    // that, exactly one of the two is visible.
                    ordersListView.setVisibility(orders.isEmpty() ? View.GONE : View.VISIBLE);
                    emptyOrdersTextView.setVisibility(orders.isEmpty() ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    private void loadOrders() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.please_wait));
        }
        // The same dialog instance is shown again for every load.
        progressDialog.show();
        // The task is built here on the UI thread, so it captures the dates in effect now. Later
        // date picks need another filter tap or a resume to take effect.
        handler.post(new OrdersLoadTask(App.getInstance().getCorporateList(), App.getInstance().getCredentials().login, fromDate, toDate));
    }

    private void updateDateViews() {
        fromDateTextView.setText(DateHelper.formatDate(fromDate, "yyyy-MM-dd"));
        toDateTextView.setText(DateHelper.formatDate(toDate, "yyyy-MM-dd"));
    }

    /**
     * Opens the date picker for one end of the range; the start is clamped to 00:00:00 and the
     * end to 23:59:59, as on the bills screen.
     */
    private void pickDate(final boolean from) {
        DatePickerDialog dialog = new DatePickerDialog(this, from ? fromDate : toDate, getString(from ? R.string.from_date : R.string.to_date));
        dialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(Date date) {
                if (from) {
                    // Picking a date only changes the range and its labels. Nothing reloads until
                    // the filter button is tapped or the screen resumes.
                    fromDate = DateHelper.withTime(date, 0, 0, 0);
                } else {
                    toDate = DateHelper.withTime(date, 23, 59, 59);
                }
                updateDateViews();
            }
        });
        dialog.show();
    }

    @Override
    public void onFailure() {
    }

    @Override
    public void onProtocolError() {
        // This callback may arrive off the UI thread, so the dialog is shown through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                App.getInstance().showActualizationDialog(HistoryOrdersListActivity.this);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.getInstance().isSensorOrientationEnabled()) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        // The thread must exist before the first onResume, because loadOrders posts to the
        // handler.
        handlerThread = new HandlerThread("HistoryOrdersActivity", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        setContentView(R.layout.activity_history_orders_list);

        findViewById(R.id.top_bar_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        fromDateTextView = (TextView) findViewById(R.id.from_date_tv);
        toDateTextView = (TextView) findViewById(R.id.to_date_tv);
        findViewById(R.id.from_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(true);
            }
        });
        findViewById(R.id.to_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(false);
            }
        });
        findViewById(R.id.filter_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadOrders();
            }
        });

        ordersAdapter = new OrderHistoryAdapter(this, new ArrayList<Order>());
        ordersListView = (ListView) findViewById(R.id.history_orders_lv);
        ordersListView.setAdapter(ordersAdapter);
        emptyOrdersTextView = (TextView) findViewById(R.id.empty_history_orders_tv);
        ordersListView.setVisibility(View.GONE);
        emptyOrdersTextView.setVisibility(View.GONE);

        // This month by default
        fromDate = DateHelper.withTime(DateHelper.startOfMonth(), 0, 0, 0);
        // The end of the default range is today at 23:59:59, not the last day of the month.
        toDate = DateHelper.withTime(DateHelper.now(), 23, 59, 59);
        updateDateViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().ensureSession();
        // Reloads on every return to the screen, using the range last picked.
        loadOrders();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // quit stops the worker looper, and tasks still queued on it never run.
        handlerThread.quit();
    }
}
