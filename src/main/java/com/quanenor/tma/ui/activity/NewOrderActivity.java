/*
 * Builds a taxi order from pickup and drop-off addresses, pickup date, service preferences,
 * payment method, comment and phone, shows a live price and arrival estimate, and submits the
 * order. Each edit calls refreshOrderView, which builds a fresh Order with buildOrder and posts a
 * SimulateOrderTask to a background HandlerThread; the reply fills the estimate views on the UI
 * thread. Submitting posts an AddOrderRunnable. A successful reply saves the order through
 * SaveOrderRunnable and, for immediate orders, starts OrderStatusTask polling every 3 seconds
 * until handleOrderStatus sets orderId back to 0. startBackgroundThread in onCreate must run
 * before anything is posted to backgroundHandler, and the view fields are changed inside UI
 * callbacks or runOnUiThread blocks.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;
import com.quanenor.tma.service.OrderService;

import app.api.ServerApi;
import app.model.Address2;
import app.model.CardInfo;
import app.model.GeoPoint;
import app.model.ServiceOption;
import app.core.data.remote.api.result.ApiResult;
import app.taxi.core.client.api.result.EspagoClientsResult;
import requests.LongIdTask;
import requests.PagedSearchTask;
import requests.RangeTask;
import requests.SearchTask;
import net.melroro.ServerConnection;
import app.protocol.message.Ack;
import app.protocol.message.IntMessage;
import app.protocol.message.Schedule;
import app.protocol.message.SimulateReplayMessage;
import app.protocol.model.Order;
import app.protocol.model.StatusCode;
import app.voucher.api.VoucherApiConnection.AccountVerification;
import app.taxi.mobile.ui.dialog.CommentDialog;
import app.taxi.mobile.ui.dialog.CorporateListDialog;
import app.ui.dialog.MessageDialog;
import app.taxi.mobile.ui.dialog.OrderStatusDialog;
import app.taxi.mobile.ui.dialog.PaymentMethodDialog;
import app.taxi.mobile.ui.dialog.PhoneDialog;
import app.taxi.mobile.ui.dialog.PickupDateDialog;
import app.taxi.mobile.ui.dialog.PreferencesDialog;
import app.ui.dialog.ProgressDialog;
import app.taxi.mobile.ui.dialog.RefineAddressDialog;
import app.geo.DateHelper;
import app.geo.GeoUtils;
import app.geo.NetworkUtils;
import app.geo.currency.CurrencyUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Passed to every request task it creates; as a ServerConnection.Listener it reacts to protocol
 * errors by showing the app's actualization dialog, while onFailure has an empty body.
 */
public class NewOrderActivity extends Activity implements ServerConnection.Listener {
    /**
     * Handler on backgroundThread's looper. All request tasks except CardLoadTask are posted here,
     * so their run methods execute one after another in post order. It is null until
     * startBackgroundThread runs in onCreate.
     */
    private Handler backgroundHandler = null;
    private HandlerThread backgroundThread = null;
    private Tracker analyticsTracker;

    private Address2 fromAddress = new Address2();
    private Address2 toAddress = new Address2();
    /**
     * Server id of the order from the latest add-order reply, with 0 meaning no order is being
     * polled. scheduleStatusPoll and OrderStatusTask post the next poll only while it is non-zero.
     */
    private long orderId = 0;
    /**
     * Null means as soon as possible. buildOrder then gives endTime the same Date object as
     * startTime, and that reference equality is how this class tells an immediate order from a
     * scheduled one.
     */
    private Date pickupDate = null;
    /**
     * Sent as space-separated ids by buildOrder. updatePreferencesText labels only entries whose
     * selected flag is false, and removeSelectedPreferences drops entries whose flag is true.
     */
    private ArrayList<ServiceOption> preferences = new ArrayList<>();
    private String comment = null;
    private String phoneNumber = null;
    //0 - not selected, 1 - cash, 2 - voucher, 3 - saved card, 4 - card in taxi
    private int paymentType = 0;
    /**
     * At most one of voucherNumber and cardId is non-null: every payment change either sets one
     * and clears the other, or clears both.
     */
    private String voucherNumber = null;
    private String cardId = null;

    private ProgressDialog progressDialog;
    private OrderStatusDialog orderStatusDialog;

    private OrderService orderService = null;

    private TextView fromAddressView;
    private TextView toAddressView;
    private TextView refineFromView;
    private TextView refineToView;
    private TextView pickupDateView;
    private TextView preferencesView;
    private TextView paymentMethodView;
    private View paymentMethodButton;
    private TextView commentView;
    private TextView phoneView;
    private TextView priceView;
    private TextView estimatedPriceView;
    private TextView arrivalTimeView;
    private TextView connectionErrorView;
    private TextView enterAddressView;
    private LinearLayout progressBar;
    private CardLoadTask cardLoadTask = null;
    private Handler timeoutHandler = new Handler();
    /**
     * Posted with a 5-second delay in onCreate next to card loading, and removed by
     * CardLoadTask.onPostExecute. When it runs and cardLoadTask is non-null and still pending or
     * running, that task is cancelled and payment falls back to cash with card and voucher
     * cleared.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (cardLoadTask != null && (cardLoadTask.getStatus() == AsyncTask.Status.PENDING || cardLoadTask.getStatus() == AsyncTask.Status.RUNNING)) {
                cardLoadTask.cancel(true);
                paymentType = 1;
                paymentMethodView.setText(R.string.cash);
                voucherNumber = null;
                cardId = null;
            }
        }
    };

    /**
     * Posts an AddOrderRunnable built from the current form. When other orders are in progress and
     * hotel mode is off, the user confirms first, and choosing No sends nothing. buildOrder and
     * hasValidAddresses are evaluated at posting time, so the order reflects the form at
     * confirmation. The progress dialog shown here is closed by AddOrderRunnable's callbacks.
     */
    private void submitOrder() {
        if (App.getInstance().countOrdersInProgress() > 0 && !App.getInstance().isHotelModeEnabled()) {
            MessageDialog dialog = new MessageDialog(NewOrderActivity.this, getString(R.string.active_orders_info), null);
            dialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    showProgress(R.string.please_wait);
                    backgroundHandler.post(new AddOrderRunnable(buildOrder(), hasValidAddresses(), App.getInstance().getUserLogin(), phoneNumber));
                }
            });
            dialog.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                }
            });
            dialog.show();
        } else {
            showProgress(R.string.please_wait);
            backgroundHandler.post(new AddOrderRunnable(buildOrder(), hasValidAddresses(), App.getInstance().getUserLogin(), phoneNumber));
        }
    }

    private void saveOrder(Order order) {
        backgroundHandler.post(new SaveOrderRunnable(order));
    }

    /**
     * Adds the app's default service option only once. ArrayList.contains compares with equals, so
     * a repeat call with the same option changes nothing and does not re-run the simulation.
     */
    private void addDefaultPreference() {
        ServiceOption defaultOption = App.getInstance().getDefaultServiceOption();
        if (defaultOption != null && !preferences.contains(defaultOption)) {
            preferences.add(defaultOption);
            refreshOrderView();
        }
    }

    /**
     * With several corporates the user picks one from a list. Otherwise the single corporate phone
     * is dialled, or a toast is shown if it is empty.
     */
    private void callCorporatePhone() {
        if (App.getInstance().getCorporateList().size() > 1) {
            new CorporateListDialog(this).show();
        } else {
            final String phone = App.getInstance().getCorporatePhone();
            if (phone != null && !phone.isEmpty())
                App.getInstance().callPhone(phone);
            else App.getInstance().showToast(R.string.corporate_phone_number_not_set);
        }
    }

    /**
     * Loads saved cards off the UI thread and picks the initial payment: the card whose name
     * matches the last used id, otherwise the first card, which then becomes the remembered id,
     * otherwise cash.
     */
    private class CardLoadTask extends AsyncTask<Void, Void, EspagoClientsResult> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected EspagoClientsResult doInBackground(Void... params) {
            ServerApi serverApi = new ServerApi(App.getInstance().getCredentials(), App.getInstance().getCorporateLicence());
            return serverApi.getEspagoClients();
        }

        @Override
        protected void onPostExecute(EspagoClientsResult result) {
            super.onPostExecute(result);

            // Removes the 5-second fallback so it cannot overwrite the payment chosen below.
            if (timeoutHandler != null)
                timeoutHandler.removeCallbacks(timeoutRunnable);

            CardInfo info = null;
            // A null result and an empty card list both end in cash. The loop does not break, so
            // if several cards share the remembered name the last match wins.
            if (result != null && !result.cards.isEmpty()) {
                //get last selected card
                for (CardInfo cardInfo : result.cards)
                    if (cardInfo.name.equals(App.getInstance().getLastEspagoClientId()))
                        info = cardInfo;
                //otherwise take the first card from the list and remember it
                if (info == null) {
                    info = result.cards.get(0);
                    App.getInstance().saveLastEspagoClientId(info.name);
                }
            }

            if (info != null) {
                paymentType = 3;
                // The label joins brand, a space, the card-number prefix string and the pan; for
                // example brand B, prefix P and pan 1234 give "B P1234".
                paymentMethodView.setText(String.format("%s %s%s", info.getBrandName(), getString(R.string.card_number_prefix), info.pan));
                cardId = info.name;
                voucherNumber = null;
            } else {
                paymentType = 1;
                paymentMethodView.setText(R.string.cash);
                voucherNumber = null;
                cardId = null;
            }
            // Runs on both branches, so the payment picker that onCreate disabled becomes usable
            // once loading ends.
            paymentMethodButton.setEnabled(true);
        }
    }

    /**
     * Sends the new order. The reply's status field selects the outcome, and its orderId
     * carries the server order id.
     */
    class AddOrderRunnable extends SearchTask {
        Order order;

        public AddOrderRunnable(Order order, boolean airportFlag, String userId,
                                String clientPhone) {
            // The SearchTask constructor takes userId before airportFlag, the reverse of this
            // constructor's parameter order, plus the outer activity and the corporate endpoint.
            super(order, userId, airportFlag, clientPhone, NewOrderActivity.this, App.getInstance().getCorporateEndpoint());
            this.order = order;
        }

        final NewOrderActivity getOuterActivity() {
            return NewOrderActivity.this;
        }

        /**
         * Any failure code ends the wait the same way: the message is resolved first, then the
         * progress dialog is closed and a generic connection-error dialog is built on the UI
         * thread.
         */
        @Override
        public void onFailure(int code) {
            Log.i("AddOrderRunnable", "onError " + code);
            final String message = getString(R.string.connection_error);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    MessageDialog dialog = new MessageDialog(NewOrderActivity.this, message, null);
                    dialog.show();
                }
            });
        }

        @Override
        public void onSuccess(final Ack ack) {
            Log.i("AddOrderRunnable", "m_status = " + ack.status);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    // Set for every status, including failures, so polling and the watch button
                    // use the id from the latest reply.
                    orderId = ack.orderId;

                    switch (ack.status) {
                        //Order added
                        case 1: {
                            orderStatusDialog.show();
                            // Shows status code 3 at once; for an immediate order, later poll
                            // replies replace it through handleOrderStatus.
                            orderStatusDialog.setStatus(new StatusCode(3));
                            // Must be set before saveOrder, because SaveOrderRunnable keys the
                            // saved record by order.id.
                            order.id = ack.orderId;
                            getOuterActivity().saveOrder(order);

                            // Dates are compared by reference. buildOrder gives an ASAP order one
                            // shared Date, so only an order with a chosen pickup date reaches this
                            // branch. Such an order is not polled: the status dialog closes and a
                            // non-cancellable dialog offers the orders list.
                            if (order.endTime != order.startTime) {
                                getOuterActivity().orderStatusDialog.dismiss();
                                MessageDialog dialog = new MessageDialog(NewOrderActivity.this, getString(R.string.add_order_replay_term_order_added), null);
                                dialog.setPositiveButton(R.string.orders_list, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // CLEAR_TOP brings back an existing CurrentOrdersActivity
                                        // from the back stack, and finish removes this form so
                                        // Back does not return to an order that was already sent.
                                        Intent i = new Intent(NewOrderActivity.this, CurrentOrdersActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(i);
                                        finish();
                                    }
                                });
                                dialog.setCancelable(false);
                                dialog.show();
                            } else {
                                getOuterActivity().scheduleStatusPoll();
                            }
                            break;
                        }

                        //Failed to add order
                        case 2: {
                            MessageDialog dialog = new MessageDialog(NewOrderActivity.this, getString(R.string.failure), getString(R.string.add_order_replay_failed_to_add_order));
                            dialog.show();
                            break;
                        }

                        case 3: {
                            orderStatusDialog.show();
                            orderStatusDialog.setStatus(new StatusCode(2));
                            // When monitoring stops for orders on stock, this status is shown without starting the
                            // status poll.
                            if (!App.getInstance().isStopMonitoringWhenOrderOnStock())
                                scheduleStatusPoll();
                            // Polling reads the orderId field set above, not order.id, so setting
                            // the id after scheduling the poll does not affect it.
                            order.id = ack.orderId;
                            getOuterActivity().saveOrder(order);
                            break;
                        }

                        //Wrong preference set
                        case 4: {
                            MessageDialog dialog = new MessageDialog(NewOrderActivity.this, getString(R.string.failure), getString(R.string.add_order_replay_wrong_preference));
                            dialog.show();
                            break;
                        }

                        //Wrong pickup date found
                        case 5: {
                            // Assuming the minimum advance time is in seconds, 1800 is shown as "30".
                            MessageDialog dialog = new MessageDialog(NewOrderActivity.this, getString(R.string.failure), String.format(getString(R.string.add_order_replay_wrong_pickup_date), String.valueOf(App.getInstance().getMinPickupAdvanceTime() / 60)));
                            dialog.show();
                            break;
                        }

                        //Application disabled
                        case 6: {
                            MessageDialog dialog = new MessageDialog(NewOrderActivity.this, getString(R.string.failure), getString(R.string.add_order_replay_application_disabled));
                            // CALL either opens the corporate picker or dials the single corporate
                            // number, as callCorporatePhone decides.
                            dialog.setPositiveButton(R.string.CALL, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    callCorporatePhone();
                                }
                            });
                            dialog.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    //ignore
                                }
                            });
                            dialog.show();
                            break;
                        }

                        //Missing cab
                        case 7: {
                            MessageDialog dialog = new MessageDialog(NewOrderActivity.this, getString(R.string.failure), getString(R.string.add_order_replay_missing_taxi));
                            dialog.show();
                            break;
                        }

                        //Selected taxi not available
                        case 9: {
                            MessageDialog dialog = new MessageDialog(NewOrderActivity.this, getString(R.string.failure), getString(R.string.selected_taxi_not_available));
                            dialog.show();
                            break;
                        }

                        //Order already exists
                        case 8: {
                            // Switch cases match by value, so listing 8 after 9 changes nothing. A
                            // status not listed, such as 0, only closes the progress dialog and
                            // updates orderId.
                            MessageDialog dialog = new MessageDialog(NewOrderActivity.this, getString(R.string.add_order_replay_existing), null);
                            dialog.setPositiveButton(R.string.orders_list, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Intent i = new Intent(NewOrderActivity.this, CurrentOrdersActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(i);
                                    finish();
                                }
                            });
                            dialog.setCancelable(false);
                            dialog.show();
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends a status change for an order. It is posted only by the status dialog's cancel action,
     * with code 13, and the reply value is only logged.
     */
    class SetOrderStateTask extends RangeTask {

        public SetOrderStateTask(long orderId, StatusCode status) {
            super(orderId, status, NewOrderActivity.this, App.getInstance().getCorporateEndpoint());
        }

        @Override
        public void onSuccess(IntMessage message) {
            Log.i("SetOrderStateRunnable", "SetOrderStateTask m_status=" + message.value);
        }
    }

    /**
     * Registers the new order with the server on the background thread, then adds it to App's
     * current-orders map on the UI thread under a GeoPoint built from the order id and the current
     * corporate licence.
     */
    class SaveOrderRunnable implements Runnable {
        Order order;

        public SaveOrderRunnable(Order order) {
            this.order = order;
        }

        @Override
        public void run() {
            ServerApi serverApi = new ServerApi(App.getInstance().getCredentials(), App.getInstance().getCorporateLicence());
            // RemoveOrderRunnable builds its key the same way, so removal finds the entry only
            // when both use the same licence.
            final GeoPoint point = new GeoPoint(order.id, App.getInstance().getCurrentCorporateLicence());
            //action 1 registers the order, RemoveOrderRunnable uses action 2
            serverApi.addRemoveOrder(point, 1, order.toPickupPoint(), order.toDropoffPoint(), order.endTime, order.startTime);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // In this class the current-orders map is changed only from runOnUiThread
                    // blocks, here and in RemoveOrderRunnable.
                    App.getInstance().getCurrentOrders().put(point, order);
                }
            });
        }
    }

    /**
     * Unregisters an order using action 2, with no points or times. The local map entry is removed
     * only when the server reports success, so a failed call leaves it in place.
     */
    class RemoveOrderRunnable implements Runnable {
        long orderId;

        public RemoveOrderRunnable(long orderId) {
            this.orderId = orderId;
        }

        @Override
        public void run() {
            ServerApi serverApi = new ServerApi(App.getInstance().getCredentials(), App.getInstance().getCorporateLicence());
            final GeoPoint point = new GeoPoint(orderId, App.getInstance().getCurrentCorporateLicence());
            ApiResult result = serverApi.addRemoveOrder(point, 2, null, null, null, null);
            if (result != null && result.isSuccess()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getCurrentOrders().remove(point);
                    }
                });
            }
        }
    }

    /**
     * Asks the server to simulate the current form and fills the estimate area. Every reply,
     * success or failure, hides the spinner that refreshOrderView showed.
     */
    class SimulateOrderTask extends PagedSearchTask {
        Order order;

        public SimulateOrderTask(Order order) {
            super(order, NewOrderActivity.this, App.getInstance().getCorporateEndpoint());
            this.order = order;
        }

        final NewOrderActivity getOuterActivity() {
            return NewOrderActivity.this;
        }

        @Override
        public void onFailure(int code) {
            Log.i("SimulateRunnable", "onError " + code);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    arrivalTimeView.setVisibility(View.GONE);
                    priceView.setVisibility(View.GONE);
                    estimatedPriceView.setVisibility(View.GONE);
                    connectionErrorView.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onSuccess(final SimulateReplayMessage message) {
            Log.i("SimulateRunnable", message.toString());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    connectionErrorView.setVisibility(View.GONE);

                    // For statuses other than 1 to 4, the arrival and price views stay hidden as
                    // refreshOrderView left them; only the spinner and error line are cleared.
                    switch (message.status) {
                        case 1:
                            arrivalTimeView.setVisibility(View.VISIBLE);
                            // Reference-equal start and end times mean an immediate order, which
                            // shows a time-left range for arrivalTime; a scheduled order shows the
                            // term-order text instead.
                            if (order.endTime == order.startTime)
                                arrivalTimeView.setText(getString(R.string.arrival_time) + DateHelper.timeLeftRange(NewOrderActivity.this, message.arrivalTime));
                            else
                                arrivalTimeView.setText(getString(R.string.term_order));
                            arrivalTimeView.setSelected(true);
                            // A price of 0 or less keeps the price rows hidden. A price above 500
                            // shows the to-determine text instead of a figure; for example 120 is
                            // rounded by GeoUtils and formatted as currency, while 600 shows the
                            // text.
                            if (message.price > 0) {
                                if (message.price > 500)
                                    priceView.setText(getString(R.string.to_determine));
                                else
                                    priceView.setText(CurrencyUtils.formatPrice(GeoUtils.formatRoundedPrice(message.price)));
                                priceView.setVisibility(View.VISIBLE);
                                // Chooses guaranteed or estimated wording for estimatedPriceView
                                // from the current address details.
                                updatePriceLabel();
                                estimatedPriceView.setVisibility(View.VISIBLE);
                            }
                            // The arrival line is shown only when taxi simulation results are shown.
                            if (!App.getInstance().isTaxiSimulationResultsShown())
                                arrivalTimeView.setVisibility(View.GONE);
                            break;
                        // Statuses 2 and 4 share the preference-error text and show no price.
                        case 2:
                        case 4:
                            arrivalTimeView.setVisibility(View.VISIBLE);
                            arrivalTimeView.setText(getString(R.string.wrong_preference_error));
                            arrivalTimeView.setSelected(true);
                            break;
                        // Status 3 shows the missing-taxi text but still shows a price when one is
                        // given, with the same over-500 rule as status 1.
                        case 3:
                            arrivalTimeView.setVisibility(View.VISIBLE);
                            arrivalTimeView.setText(getString(R.string.missing_taxi));
                            arrivalTimeView.setSelected(true);
                            if (message.price > 0) {
                                if (message.price > 500)
                                    priceView.setText(getString(R.string.to_determine));
                                else
                                    priceView.setText(CurrencyUtils.formatPrice(GeoUtils.formatRoundedPrice(message.price)));
                                priceView.setVisibility(View.VISIBLE);
                                updatePriceLabel();
                                estimatedPriceView.setVisibility(View.VISIBLE);
                            }
                            if (!App.getInstance().isTaxiSimulationResultsShown())
                                arrivalTimeView.setVisibility(View.GONE);
                            break;
                    }
                }
            });
        }
    }

    /**
     * Clearing the field makes showProgress create a new dialog next time; with no dialog open,
     * the call does nothing.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Takes the id as an argument because handleOrderStatus sets the orderId field to 0 right
     * after calling this.
     */
    private void removeOrderLater(long orderId) {
        backgroundHandler.post(new RemoveOrderRunnable(orderId));
    }

    /**
     * Removes every option whose selected flag is set and re-runs the simulation once per removed
     * item. With nothing selected, no request is sent.
     */
    private void removeSelectedPreferences() {
        for (Iterator<ServiceOption> iterator = preferences.iterator(); iterator.hasNext(); )
            if (iterator.next().selected) {
                iterator.remove();
                refreshOrderView();
            }
    }

    /**
     * The refine link is shown only for a located pickup outside hotel mode.
     * updatePaymentForAddress may switch the current corporate, which resets payment to cash.
     * Callers call refreshOrderView themselves, except onCreate, where onResume refreshes.
     */
    private void setFromAddress(Address2 address) {
        fromAddress = address;
        fromAddressView.setText(address.toString());
        refineFromView.setVisibility(fromAddress.isLocated() && !App.getInstance().isHotelModeEnabled() ? View.VISIBLE : View.GONE);
        updatePaymentForAddress(address);
    }

    /**
     * Unlike the pickup, the drop-off does not change the corporate or the payment, and its refine
     * link ignores hotel mode.
     */
    private void setToAddress(Address2 address) {
        toAddress = address;
        toAddressView.setText(address.toString());
        refineToView.setVisibility(toAddress.isLocated() ? View.VISIBLE : View.GONE);
    }

    /**
     * Reads orderId when called, so the change goes to the order from the latest add-order reply.
     */
    private void postOrderState(StatusCode status) {
        backgroundHandler.post(new SetOrderStateTask(orderId, status));
    }

    /**
     * Reuses the open dialog if there is one and only replaces its message.
     */
    private void showProgress(int messageId) {
        if (progressDialog == null)
            progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(messageId));
        progressDialog.show();
    }

    private void showMessage(int messageId) {
        MessageDialog dialog = new MessageDialog(this, getString(messageId), null);
        dialog.show();
    }

    /**
     * Must run before anything is posted to backgroundHandler; onCreate calls it before any
     * listener or address can trigger a post. Background priority keeps the network work below the
     * UI thread.
     */
    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("NewOrderActivity", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * HandlerThread.quit drops messages still queued, so pending simulations, polls and saves are
     * discarded when the activity is destroyed; a task already running still finishes.
     */
    private void stopBackgroundThread() {
        if (backgroundThread != null) {
            backgroundThread.quit();
            backgroundThread = null;
        }
        backgroundThread = null;
    }

    /**
     * Without a located pickup no request is sent and only the enter-address hint is shown, while
     * the other estimate views keep their state. With one, the hint and all results are hidden and
     * the spinner stays visible until SimulateOrderTask replies.
     */
    private void refreshOrderView() {
        Order order = buildOrder();
        if (order.toPickupPoint().isLocated()) {
            progressBar.setVisibility(View.VISIBLE);
            arrivalTimeView.setVisibility(View.GONE);
            priceView.setVisibility(View.GONE);
            estimatedPriceView.setVisibility(View.GONE);
            connectionErrorView.setVisibility(View.GONE);
            enterAddressView.setVisibility(View.GONE);
            backgroundHandler.post(new SimulateOrderTask(order));
        } else {
            enterAddressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates a new Order from the form on every call, so a submitted order and a simulated one
     * never share an instance. Each option id is followed by a space; for example ids 3 and 7
     * append "3 7 ".
     */
    private Order buildOrder() {
        Order order = new Order();

        order.userLogin = App.getInstance().getCredentials().login;
        order.pickupCity = fromAddress.label;
        order.pickupStreet = fromAddress.street;
        order.pickupHouseNumber = fromAddress.houseNumber;
        order.latitude = fromAddress.latitude;
        order.longitude = fromAddress.longitude;

        order.dropoffCity = toAddress.label;
        order.dropoffStreet = toAddress.street;
        order.dropoffHouseNumber = toAddress.houseNumber;
        order.dropoffLatitude = toAddress.latitude;
        order.dropoffLongitude = toAddress.longitude;

        order.corporateLicence = App.getInstance().getCurrentCorporateLicence();

        // Both branches set startTime to now. For an ASAP order endTime is that same object, which
        // the reference comparisons in AddOrderRunnable and SimulateOrderTask depend on.
        if (pickupDate != null) {
            order.startTime = DateHelper.now();
            order.endTime = pickupDate;
        } else {
            order.startTime = DateHelper.now();
            order.endTime = order.startTime;
        }

        for (ServiceOption option : preferences)
            order.options += option.id + " ";

        // A null comment, voucher or card leaves the Order's own default in place instead of
        // writing null.
        if (comment != null)
            order.comment = comment;

        if (voucherNumber != null)
            order.voucher = voucherNumber;

        if (cardId != null)
            order.card = cardId;

        return order;
    }

    /**
     * The first poll runs 3 seconds after the add reply; later polls are posted by OrderStatusTask
     * itself, so each call starts its own polling chain.
     */
    private void scheduleStatusPoll() {
        if (orderId != 0)
            backgroundHandler.postDelayed(new OrderStatusTask(orderId), 3000);
    }

    /**
     * Each reply is handled on the UI thread, where handleOrderStatus may set orderId to 0. A
     * count of 1 applies the returned status, a count of 2 is treated as status code 10, and any
     * other count only schedules the next poll.
     */
    class OrderStatusTask extends LongIdTask {

        public OrderStatusTask(long orderId) {
            super(orderId, NewOrderActivity.this, App.getInstance().getCorporateEndpoint());
        }

        @Override
        public void onSuccess(final Schedule response) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("GetOrderStatusRunnable", "GetOrderStatusTask m_status=" + response.count);
                    if (response.count == 1)
                        handleOrderStatus(response.status);
                    else if (response.count == 2)
                        handleOrderStatus(new StatusCode(10));
                    // Checks the current orderId field rather than the id this task was built
                    // with, so a reset during handling ends the chain.
                    if (orderId != 0) {
                        backgroundHandler.postDelayed(new OrderStatusTask(orderId), 3000);
                    }
                }
            });
        }
    }

    private void resetOrderId() {
        orderId = 0;
    }

    /**
     * Compares the corporate licence before and after re-resolving it for the address. For example
     * licence 5 before and 8 after resets payment to cash, while 5 and 5 keeps the current
     * selection.
     */
    private void updatePaymentForAddress(Address2 address) {
        long oldLicence = App.getInstance().getCurrentCorporateLicence();
        App.getInstance().updateCurrentCorporate(address.toLatLng());
        long newLicence = App.getInstance().getCurrentCorporateLicence();
        if (oldLicence != newLicence) {
            paymentType = 1;
            paymentMethodView.setText(R.string.cash);
            voucherNumber = null;
            cardId = null;
        }
    }

    /**
     * Guaranteed wording applies when prices are always guaranteed, or when they are guaranteed
     * for accurate addresses and both addresses have extra details; otherwise the estimated
     * wording is used.
     */
    private void updatePriceLabel() {
        if ((App.getInstance().isPriceGuaranteedWhenAddressesAccurate() && hasValidAddresses()) || App.getInstance().isPriceGuaranteedAlways())
            estimatedPriceView.setText(R.string.price_guaranteed);
        else
            estimatedPriceView.setText(R.string.estimated_price);
    }

    /**
     * Statuses 7 to 10 and 13 unregister the order and stop polling, 1, 6 and 16 stop polling but
     * keep the saved order, and any other status keeps polling. The dialog shows every status.
     * removeOrderLater must read orderId before resetOrderId sets it to 0.
     */
    private void handleOrderStatus(StatusCode status) {
        switch (status.code) {
            case 7:
            case 8:
            case 9:
            case 10:
                removeOrderLater(orderId);
                resetOrderId();
                break;
            case 13:
                removeOrderLater(orderId);
                resetOrderId();
                break;
            case 1:
            case 6:
            case 16:
                resetOrderId();
                break;
        }
        orderStatusDialog.setStatus(status);
    }

    /**
     * Takes the list returned by the dialog and, with card-in-taxi payment, appends the default
     * option before refreshing the label and the simulation.
     */
    private void setPreferences(ArrayList<ServiceOption> preferences) {
        this.preferences = preferences;
        //Keep the default preference while paying by card in the taxi
        if (paymentType == 4) {
            ServiceOption defaultOption = App.getInstance().getDefaultServiceOption();
            if (defaultOption != null)
                this.preferences.add(defaultOption);
        }
        updatePreferencesText();
        refreshOrderView();
    }

    /**
     * Joins the labels of unselected options with ", "; for example A and B unselected and C
     * selected give "A, B", and an empty list gives empty text.
     */
    private void updatePreferencesText() {
        String label = "";
        for (int i = 0; i < preferences.size(); i++) {
            if (!preferences.get(i).selected) {
                if (!label.isEmpty())
                    label += ", ";
                label += preferences.get(i).label;
            }
        }
        preferencesView.setText(label);
    }

    /**
     * GeoUtils.validateOrder returns a string resource id, or 0 for an acceptable order; a
     * non-zero id is shown through showMessage.
     */
    private boolean validateOrder() {
        int error = GeoUtils.validateOrder(buildOrder(), App.getInstance().isDestinationAddressRequired());
        if (error != 0) {
            showMessage(error);
            return false;
        }
        return true;
    }

    @Override
    public void onProtocolError() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                App.getInstance().showActualizationDialog(NewOrderActivity.this);
            }
        });
    }

    @Override
    public void onFailure() {

    }

    /**
     * Both addresses must be non-null and have extra details. The result drives the price label
     * and is sent with each new order.
     */
    public boolean hasValidAddresses() {
        return fromAddress != null && fromAddress.hasExtraDetails() && toAddress != null && toAddress.hasExtraDetails();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setFromAddress(data.getParcelableExtra("address"));
            refreshOrderView();
        }
        if (requestCode == 2 && resultCode == RESULT_OK) {
            setToAddress(data.getParcelableExtra("address"));
            refreshOrderView();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (App.getInstance().isSensorOrientationEnabled())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        if (App.getInstance().isHotelModeEnabled())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        analyticsTracker = App.getInstance().getAnalyticsTracker();

        setContentView(R.layout.activity_new_order);

        startBackgroundThread();

        orderService = new OrderService(this, null, "NewOrderActivity");

        findViewById(R.id.top_bar_layout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        Button orderBtn = (Button) findViewById(R.id.order_btn);
        orderBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Type 0 remains in this class only while saved cards are loading, so ordering is
                // blocked until CardLoadTask or the user picks a method.
                if (paymentType == 0) {
                    showMessage(R.string.select_payment_method_warning);
                    return;
                }

                // Validation runs before the network check, and both must pass before submitOrder.
                if (validateOrder() && NetworkUtils.checkNetworkOrAlert(NewOrderActivity.this)) {
                    submitOrder();
                }
            }
        });

        orderStatusDialog = new OrderStatusDialog(this);
        orderStatusDialog.setOnOrdersListListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent i = new Intent(NewOrderActivity.this, CurrentOrdersActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
            }
        });
        orderStatusDialog.setOnWatchListener(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent i = new Intent(NewOrderActivity.this, WatchOrderActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("order", new GeoPoint(orderId, App.getInstance().getCurrentCorporateLicence()));
                startActivity(i);
                finish();
            }
        });
        // Cancelling from the status dialog sends status code 13 for the current orderId; polling
        // is not stopped here.
        orderStatusDialog.setOnCancelListener(new OrderStatusDialog.OnCancelListener() {
            @Override
            public void onCancel() {
                postOrderState(new StatusCode(13));
            }
        });

        fromAddressView = (TextView) findViewById(R.id.address_from_tv);
        fromAddressView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(NewOrderActivity.this, SelectAddressActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .setAction("ActionAddressFrom").putExtra("address", fromAddress);
                startActivityForResult(intent, 1);
            }
        });
        toAddressView = (TextView) findViewById(R.id.address_to_tv);
        toAddressView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(NewOrderActivity.this, SelectAddressActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .setAction("ActionAddressTo").putExtra("address", toAddress);
                startActivityForResult(intent, 2);
            }
        });
        refineFromView = (TextView) findViewById(R.id.refine_address_from_tv);
        refineFromView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RefineAddressDialog dialog = new RefineAddressDialog(NewOrderActivity.this, fromAddress);
                dialog.setListener(new RefineAddressDialog.OnAddressSelectedListener() {
                    @Override
                    public void onAddressSelected(Address2 address) {
                        setFromAddress(address);
                        refreshOrderView();
                    }
                });
                dialog.show();
            }
        });
        refineFromView.setVisibility(View.GONE);
        refineToView = (TextView) findViewById(R.id.refine_address_to_tv);
        refineToView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RefineAddressDialog dialog = new RefineAddressDialog(NewOrderActivity.this, toAddress);
                dialog.setListener(new RefineAddressDialog.OnAddressSelectedListener() {
                    @Override
                    public void onAddressSelected(Address2 address) {
                        setToAddress(address);
                        refreshOrderView();
                    }
                });
                dialog.show();
            }
        });
        refineToView.setVisibility(View.GONE);

        pickupDateView = (TextView) findViewById(R.id.pickup_date_tv);
        findViewById(R.id.pickup_date_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes 0 when no pickup date is set.
                PickupDateDialog dialog = new PickupDateDialog(NewOrderActivity.this, pickupDate != null ? pickupDate.getTime() : 0);
                dialog.setDateSetListener(new PickupDateDialog.DateSetListener() {
                    @Override
                    public void onDateSet(Date date) {
                        // A null date returns to as-soon-as-possible, and the estimate is
                        // refreshed for the new timing.
                        pickupDate = date;
                        if (pickupDate != null)
                            pickupDateView.setText(DateHelper.formatRelative(NewOrderActivity.this, pickupDate));
                        else
                            pickupDateView.setText(R.string.as_soon_as_possible);
                        refreshOrderView();
                    }
                });
                dialog.show();
            }
        });

        preferencesView = (TextView) findViewById(R.id.preferences_tv);
        findViewById(R.id.preferences_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreferencesDialog dialog = new PreferencesDialog(NewOrderActivity.this, preferences);
                dialog.setListener(new PreferencesDialog.PreferencesListener() {
                    @Override
                    public void onPreferencesSelected(ArrayList<ServiceOption> preferences) {
                        setPreferences(preferences);
                    }
                });
                dialog.show();
            }
        });

        paymentMethodView = (TextView) findViewById(R.id.payment_method_tv);
        paymentMethodButton = findViewById(R.id.payment_method_btn);
        paymentMethodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens with the current payment type and pickup date.
                PaymentMethodDialog dialog = new PaymentMethodDialog(NewOrderActivity.this, paymentType, pickupDate);
                dialog.setListener(new PaymentMethodDialog.PaymentMethodListener() {
                    @Override
                    public void onCardInTaxiSelected() {
                        paymentType = 4;
                        paymentMethodView.setText(R.string.payment_by_card_in_taxi);
                        voucherNumber = null;
                        cardId = null;
                        // Card-in-taxi adds the default option, while cash, saved card and voucher
                        // remove the selected options instead.
                        addDefaultPreference();
                    }

                    @Override
                    public void onCashSelected() {
                        paymentType = 1;
                        paymentMethodView.setText(R.string.cash);
                        voucherNumber = null;
                        cardId = null;
                        removeSelectedPreferences();
                    }

                    @Override
                    public void onCardSelected(CardInfo info) {
                        paymentType = 3;
                        paymentMethodView.setText(String.format("%s %s%s", info.getBrandName(), getString(R.string.card_number_prefix), info.pan));
                        cardId = info.name;
                        voucherNumber = null;
                        removeSelectedPreferences();
                    }

                    @Override
                    public void onVoucherSelected(AccountVerification verification) {
                        paymentType = 2;
                        // The label shows the voucher text, then on a new line the company name
                        // and the formatted QR value; the raw QR value is what is sent as the
                        // voucher number.
                        paymentMethodView.setText(getString(R.string.voucher_account) + "\n" + verification.companyName + " " + GeoUtils.formatCardNumber(verification.qrCodeValue));
                        voucherNumber = verification.qrCodeValue;
                        cardId = null;
                        removeSelectedPreferences();
                    }
                });
                dialog.show();
            }
        });
        // When neither vouchers nor card payments are enabled, the picker is hidden and the cash
        // default set below stays.
        if (!App.getInstance().isVoucherAccountsEnabled() && !App.getInstance().isPaymentMethodEspagoEnabled())
            paymentMethodButton.setVisibility(View.GONE);

        commentView = (TextView) findViewById(R.id.comment_tv);
        findViewById(R.id.comment_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentDialog dialog = new CommentDialog(NewOrderActivity.this, comment);
                dialog.setListener(new CommentDialog.OnCommentListener() {
                    @Override
                    public void onComment(String comment) {
                        NewOrderActivity.this.comment = comment;
                        commentView.setText(NewOrderActivity.this.comment);
                    }
                });
                dialog.show();
            }
        });

        phoneView = (TextView) findViewById(R.id.phone_number_tv);
        final View phoneBtn = findViewById(R.id.phone_number_btn);
        phoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhoneDialog dialog = new PhoneDialog(NewOrderActivity.this, phoneNumber);
                dialog.setListener(new PhoneDialog.PhoneSelectedListener() {
                    @Override
                    public void onPhoneSelected(String phoneNumber) {
                        NewOrderActivity.this.phoneNumber = phoneNumber;
                        phoneView.setText(NewOrderActivity.this.phoneNumber);
                    }
                });
                dialog.show();
            }
        });

        View progressIcon = findViewById(R.id.simulate_progress_iv);
        progressIcon.startAnimation(AnimationUtils.loadAnimation(NewOrderActivity.this, R.anim.progress_rotation));

        progressBar = (LinearLayout) findViewById(R.id.simulate_progress_bar);
        arrivalTimeView = (TextView) findViewById(R.id.arrival_time_tv);
        priceView = (TextView) findViewById(R.id.price_tv);
        estimatedPriceView = (TextView) findViewById(R.id.estimated_price_tv);
        connectionErrorView = (TextView) findViewById(R.id.simulate_connection_error_tv);
        enterAddressView = (TextView) findViewById(R.id.simulate_enter_address_tv);

        // Sets guaranteed wording before any estimate arrives; updatePriceLabel overwrites it
        // after each priced simulation.
        if (App.getInstance().isEnterEndAddressToSeePriceShown())
            estimatedPriceView.setText(R.string.price_guaranteed);

        Address2 addressFrom = getIntent().getParcelableExtra("address_from");
        if (addressFrom != null)
            setFromAddress(addressFrom);

        Address2 addressTo = getIntent().getParcelableExtra("address_to");
        if (addressTo != null)
            setToAddress(addressTo);

        // With card payments enabled, paymentType stays 0 and the button disabled until
        // CardLoadTask finishes; the 5-second fallback is posted before the task starts.
        if (App.getInstance().isPaymentMethodEspagoEnabled()) {
            paymentType = 0;
            paymentMethodButton.setEnabled(false);
            timeoutHandler.postDelayed(timeoutRunnable, 5000);
            new CardLoadTask().execute();
        } else {
            paymentType = 1;
            paymentMethodView.setText(R.string.cash);
        }

        // Hotel mode hides the pickup block and the payment picker and shows the phone field
        // instead.
        if (App.getInstance().isHotelModeEnabled()) {
            findViewById(R.id.address_from_block).setVisibility(View.GONE);
            paymentMethodButton.setVisibility(View.GONE);
            phoneBtn.setVisibility(View.VISIBLE);
        } else {
            phoneBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued background requests are dropped here, and any open progress dialog is closed.
        stopBackgroundThread();
        dismissProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // orderService is stopped on every pause and started again in onResume, so it runs only
        // while this screen is in front.
        orderService.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        analyticsTracker.setScreenName("NewOrderActivity");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The session is ensured before orderService starts and before the refresh below sends a
        // simulation.
        App.getInstance().ensureSession();
        orderService.start();

        //Refresh the corporate for the current pickup address
        if (fromAddress.isLocated()) {
            // Re-resolves the corporate directly rather than through updatePaymentForAddress, so
            // the payment choice is kept here even if the licence changes.
            App.getInstance().updateCurrentCorporate(fromAddress.toLatLng());
            refreshOrderView();
        }
    }
}
