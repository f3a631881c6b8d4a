/*
 * Builds a taxi order from a pickup address, an optional drop-off address, a pickup date, service
 * options, a comment, a payment method and a discount, submits it, and then follows its status.
 * The screen's state lives in fields that click listeners and dialogs change, and buildOrder turns
 * those fields into a fresh Order whenever one is needed. Network work runs on one background
 * HandlerThread through the task classes posted to handler, and their callbacks switch back with
 * runOnUiThread before they touch views. Changes to the route, date, options or discount rerun
 * SimulateTask to refresh the arrival time and price. submitOrder posts AddOrderTask, whose reply
 * starts GetOrderStatusTask polling every 3 seconds while orderId is nonzero.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;
import com.quanenor.tma.service.OrderService;

import app.taxi.mobile.ui.dialog.CommentDialog;
import app.taxi.mobile.ui.dialog.CorporateListDialog;
import app.taxi.mobile.ui.dialog.PickupDateDialog;
import lib.taxi.app.ui.dialog.DiscountDialog;
import app.ui.dialog.MessageDialog;
import app.taxi.mobile.ui.dialog.OrderStatusDialog;
import app.taxi.mobile.ui.dialog.PaymentMethodDialog;
import app.taxi.mobile.ui.dialog.PreferencesDialog;
import app.ui.dialog.ProgressDialog;
import app.geo.DateHelper;
import app.geo.GeoUtils;
import app.geo.NetworkUtils;
import app.geo.currency.CurrencyUtils;
import app.api.ServerApi;
import app.model.Address2;
import app.model.CardInfo;
import app.model.GeoPoint;
import app.model.ServiceOption;
import app.core.data.remote.api.result.ApiResult;
import app.taxi.core.client.api.result.EspagoClientsResult;
import requests.ItemTask;
import requests.LongIdTask;
import requests.NameTask;
import requests.ObjectTask;
import requests.PagedSearchTask;
import requests.RangeTask;
import requests.SearchTask;
import net.melroro.ServerConnection;
import app.protocol.message.Ack;
import app.protocol.message.BatchResponse;
import app.protocol.message.IntMessage;
import app.protocol.message.Schedule;
import app.protocol.message.SimulateReplayMessage;
import app.protocol.message.TimeSync;
import app.protocol.message.TransferResult;
import app.protocol.model.Amount;
import app.protocol.model.Order;
import app.protocol.model.StatusCode;
import app.protocol.model.TripInfo;
import app.voucher.api.VoucherApiConnection.AccountVerification;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * New order screen.
 */
public class NewOrderAdvancedActivity extends Activity implements ServerConnection.Listener {
	/**
	 * Hidden by hideOptionalViews together with the option buttons when isPatersonTaxiEnabled is
	 * on.
	 */
	private View additionalOptionHeader;

    /**
     * Only one of the two option blocks is visible, chosen in onCreate by
     * isAdditionalOptionSimpleBlockShown. In the simple block the comment comes from
     * commentEditText instead of CommentDialog.
     */
    private View additionalOptionBlock;

    private View additionalOptionSimpleBlock;

    private TextView fromToHeaderView;

    private TextView addressFromView;

    private TextView addressToView;

    private View addressToBlock;

    private EditText commentEditText;

    private TextView summaryMessageView;

    private TextView pickupDateView;

    private View pickupDateButton;

    private TextView preferencesView;

    private View preferencesButton;

    private ImageView preferencesImageView;

    private TextView paymentMethodView;

    private View paymentMethodButton;

    private TextView commentView;

    private View commentButton;

    private TextView discountKeyView;

    private View discountKeyButton;

    private TextView selectionTypeView;

    private TextView arrivalTimeView;

    private TextView priceView;

    private TextView estimatedPriceView;

    private TextView simulateConnectionErrorView;

    private TextView simulateEnterAddressView;

    private LinearLayout simulateProgressBar;

    private ProgressDialog progressDialog;

    private OrderStatusDialog orderDialog;

    /**
     * Posts to handlerThread's looper. It is created in startHandlerThread during onCreate, so
     * every post made from listeners, onResume or task callbacks needs onCreate to have run first.
     * Runnables posted here run one after another on that single thread.
     */
    private Handler handler = null;

    private HandlerThread handlerThread = null;

    private View selectionTypeButton;

    private Tracker tracker;

    /**
     * Starts as an empty Address2 rather than null. Its isLocated result decides whether onResume
     * refreshes the summary.
     */
    private Address2 addressFrom = new Address2();

    private Address2 addressTo = new Address2();

    /**
     * Defaults to 1 and is replaced by setSelectionType from the intent. SimulateTask uses it, and
     * submitOrder sends it as the order type unless the isUberEnabled or fixyMode 2 cases override
     * it.
     */
    private int selectionType = 1;

    /**
     * Set from the intent when type 3 comes with a taxi. In the isUberEnabled mode it is also set
     * from the taxi that a simulation proposes. Its id goes to SimulateTask and, for immediate
     * orders in that mode, to AddOrderTask.
     */
    private TripInfo selectedTaxi = null;

    /**
     * Price from the last simulation that stored one. submitOrder sends it with an immediate order
     * in the isUberEnabled mode.
     */
    private double lastPrice = 0;

    /**
     * Converted with priceMultiplierMin by SimulateTask when fixyMode is 2. submitOrder then sends
     * it as the price of an order of type 4.
     */
    private double fixyPrice = 0;

    /**
     * Status of the last simulation result. It starts at 0, so isOrderValid refuses an immediate
     * order in the isUberEnabled mode until a simulation has reported status 1.
     */
    private int simulateStatus = 0;

    /**
     * onCreate replaces this with the fixy_mode extra, which defaults to 1. It selects the price
     * format in SimulateTask and the label in updatePriceLabel, and a value of 2 forces the card
     * list to load.
     */
    private int fixyMode = 0;

    /**
     * 0 hides the service block. Values 1 to 4 pick the label shown, and any nonzero value is sent
     * to the server as its decimal string, for example 2 becomes "2".
     */
    private int serviceType = 0;

    private String serviceDetails = "";

    /**
     * Set to true by a GetOrderStatusTask failure with code 2 and reset by any successful poll. It
     * decides what cancelling the status dialog does.
     */
    private boolean connectionFailed = false;

    /**
     * Remaining GetLastOrderTask attempts after AddOrderTask fails. AddOrderTask sets it to 2, so
     * at most two lookups run before the connection error appears: one failure leaves 1 and
     * retries, the next leaves 0 and stops.
     */
    private int retryCount = 0;

    /**
     * Id of the order being followed, where 0 means none. Both scheduleOrderStatus and the
     * GetOrderStatusTask callbacks stop polling once it is 0.
     */
    private long orderId = 0;

    /**
     * null means an immediate order. buildOrder then makes endTime the same object as startTime,
     * and that is the test used throughout for an immediate order.
     */
    private Date pickupDate = null;

    /**
     * The id of each entry goes into the order's options string. PreferencesDialog results replace
     * the whole list, and the payment listeners add or remove entries.
     */
    private ArrayList<ServiceOption> serviceOptions = new ArrayList<ServiceOption>();

    private String comment = null;

    /**
     * An empty Amount until CheckDiscountKeyTask accepts a key. It is sent with both the
     * simulation and the order.
     */
    private Amount discount = new Amount();

    /**
     * 0 means nothing is chosen yet and makes the order button refuse. The listeners set 1 for
     * cash, 2 for a voucher, 3 for a saved card and 4 for a card in the taxi.
     */
    private int paymentType = 0;

    /**
     * voucherCode and cardName are never both set: each payment change clears the one it does not
     * use, or both.
     */
    private String voucherCode = null;

    private String cardName = null;

    /**
     * Started in onResume and stopped in onPause.
     */
    private OrderService orderService = null;

    private LoadCardsTask loadCardsTask = null;

    /**
     * Created together with the activity on the main thread, so loadCardsTimeout runs on the main
     * looper and can touch views directly.
     */
    private android.os.Handler timeoutHandler = new android.os.Handler();

    private Runnable loadCardsTimeout = new Runnable() {
        @Override
        public void run() {
            // Acts only while the card lookup is still pending or running after the 5 second
            // delay. A lookup that already finished has removed this callback in onPostExecute, so
            // its selection stands.
            if (loadCardsTask != null && (loadCardsTask.getStatus() == AsyncTask.Status.PENDING || loadCardsTask.getStatus() == AsyncTask.Status.RUNNING)) {
                // cancel(true) keeps onPostExecute from running, so the fallback below decides the
                // payment. The payment becomes cash and the button that onCreate disabled is
                // enabled again.
                loadCardsTask.cancel(true);
                paymentType = 1;
                paymentMethodView.setText(R.string.cash);
                voucherCode = null;
                cardName = null;
                paymentMethodButton.setEnabled(true);
            }
        }
    };

    /**
     * Set to true in the AddOrderTask constructor, and nothing in this class sets it back to
     * false. As a result, the automatic submission in onResume for isPatersonTaxiEnabled happens
     * at most once per activity instance.
     */
    private boolean addingOrder = false;

    /**
     * Request code 1 returns a new pickup address and request code 2 a new drop-off address, each
     * in the "address" extra. Any other result, including a cancel, changes nothing. Both paths
     * call updateSummary, because the setters do not.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Address2 address = data.getParcelableExtra("address");

            setAddressFrom(address);
            updateSummary();
        }

        if (requestCode == 2 && resultCode == RESULT_OK) {
            Address2 address = data.getParcelableExtra("address");

            setAddressTo(address);
            updateSummary();
        }
    }

    /**
     * Wires every control and then applies the intent extras in this order: addresses, pickup
     * date, selection type, fixy mode with payment, and service type. setPickupDate calls
     * updateSummary, so the first simulation is posted once the pickup address from the intent is
     * in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the screen follow the device sensor when the app enables it. Otherwise the manifest
        // or default orientation stays.
        if (App.getInstance().isSensorOrientationEnabled()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        // The isHotelModeEnabled mode runs full screen and keeps the display on.
        if (App.getInstance().isHotelModeEnabled()) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Create tracker object
        tracker = App.getInstance().getAnalyticsTracker();

        // Must come before the findViewById calls below, which would otherwise return null.
        setContentView(R.layout.activity_new_order_advanced);

        // Must precede everything that posts to handler, including the setPickupDate call further
        // down, which posts SimulateTask through updateSummary.
        startHandlerThread();

        orderService = new OrderService(this, null, "NewOrderAdvancedActivity");

        // Tapping the top bar closes the screen without submitting.
        findViewById(R.id.top_bar_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View orderBtnLayout = findViewById(R.id.bottom_bar_layout);

        Button orderButton = (Button) findViewById(R.id.order_btn);

        // The whole bottom bar acts as the order button. Its checks run in order: a payment is
        // chosen, isOrderValid passes, and the network is available. Each failed check shows its
        // own message or alert and stops.
        orderBtnLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In the simple option block the comment comes from the inline edit text rather
                // than CommentDialog, and payment is forced to cash, so the paymentType check
                // below always passes there.
                if (App.getInstance().isAdditionalOptionSimpleBlockShown()) {
                    comment = commentEditText.getText().toString();

                    paymentType = 1;
                }

                if (paymentType == 0) {
                    showMessage(R.string.select_payment_method_warning);

                    return;
                }

                if (isOrderValid()) {
                    if (NetworkUtils.checkNetworkOrAlert(NewOrderAdvancedActivity.this)) {
                        submitOrder();
                    }
                }
            }
        });

        // A button that is not clickable does not consume the touch, so a tap on it reaches the
        // bottom bar listener above.
        orderButton.setClickable(false);

        // One status dialog is reused for the whole submission and for every later poll result.
        orderDialog = new OrderStatusDialog(this);

        // The orders list button opens CurrentOrdersActivity on top of a cleared stack and closes
        // this screen.
        orderDialog.setOnOrdersListListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(NewOrderAdvancedActivity.this, CurrentOrdersActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                finish();
            }
        });

        // Passes a GeoPoint made of orderId and the current corporate licence as the "order"
        // extra. The same pair is the key used in the app's current orders map.
        orderDialog.setOnWatchListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(NewOrderAdvancedActivity.this, WatchOrderActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("order",
                            new GeoPoint(orderId, App.getInstance().getCurrentCorporateLicence())));

                finish();
            }
        });

        orderDialog.setOnCancelListener(new OrderStatusDialog.OnCancelListener() {

            @Override
            public void onCancel() {
                // After a failed poll the cancel does not reach the server. It shows a connection
                // error whose OK marks the app ready and closes the screen, and it clears orderId
                // so the pending poll does not reschedule.
                if (connectionFailed == true) {
                    if (orderDialog != null) {
                        orderDialog.dismiss();
                    }

                    MessageDialog dialog = new MessageDialog(NewOrderAdvancedActivity.this, getString(R.string.connection_error), null);

                    dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            App.getInstance().setReady(true);
                            finish();
                        }
                    });

                    dialog.show();

                    clearOrderId();
                } else {
                    // Otherwise state 13 is posted for the current orderId. The value is read now,
                    // before any poll result can clear it.
                    postOrderState(new StatusCode(13));
                }
            }
        });

        additionalOptionBlock = findViewById(R.id.additional_option_block);
        additionalOptionSimpleBlock = findViewById(R.id.additional_option_simple_block);

        // Exactly one of the two option blocks is visible.
        if (App.getInstance().isAdditionalOptionSimpleBlockShown()) {
            additionalOptionBlock.setVisibility(View.GONE);
            additionalOptionSimpleBlock.setVisibility(View.VISIBLE);
        } else {
            additionalOptionBlock.setVisibility(View.VISIBLE);
            additionalOptionSimpleBlock.setVisibility(View.GONE);
        }

        additionalOptionHeader = findViewById(R.id.additional_option_header);

        fromToHeaderView = (TextView) findViewById(R.id.from_to_header_tv);
        addressFromView = (TextView) findViewById(R.id.address_from_tv);
        addressToView = (TextView) findViewById(R.id.address_to_tv);
        addressToBlock = findViewById(R.id.address_to_block);

        commentEditText = (EditText) findViewById(R.id.comment_et);
        additionalOptionSimpleBlock.requestFocus();

        selectionTypeButton = findViewById(R.id.selection_type_btn);

        // The selection type button only exists in the isUberEnabled mode.
        if (!App.getInstance().isUberEnabled()) {
            selectionTypeButton.setVisibility(View.GONE);
        }

        summaryMessageView = (TextView) findViewById(R.id.summary_message_tv);

        // An empty configured message hides the view instead of showing a blank line.
        if (!App.getInstance().getOrderSummaryMessage().isEmpty()) {
            summaryMessageView.setVisibility(View.VISIBLE);
            summaryMessageView.setText(App.getInstance().getOrderSummaryMessage());
        } else {
            summaryMessageView.setVisibility(View.GONE);
        }

        pickupDateView = (TextView) findViewById(R.id.pickup_date_tv);
        pickupDateButton = findViewById(R.id.pickup_date_btn);

        ImageView pickupDateIcon = (ImageView) findViewById(R.id.pickup_date_icon);

        // The pickup date button is hidden when so set, shown without an icon or click handler
        // when Uber mode is on, and only opens a date picker otherwise.
        if (App.getInstance().isPickupDateHidden()) {
            pickupDateButton.setVisibility(View.GONE);
        } else if (App.getInstance().isUberEnabled()) {
            pickupDateIcon.setImageDrawable(null);

            pickupDateButton.setVisibility(View.VISIBLE);
        } else {
            pickupDateButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Passes 0 as the initial time when no date is chosen yet, otherwise the
                    // chosen time in milliseconds.
                    PickupDateDialog dialog = new PickupDateDialog(NewOrderAdvancedActivity.this, pickupDate != null ? pickupDate.getTime() : 0);

                    dialog.setDateSetListener(new PickupDateDialog.DateSetListener() {

                        @Override
                        public void onDateSet(Date date) {
                            setPickupDate(date);
                        }
                    });

                    dialog.show();
                }
            });

            pickupDateIcon.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_action));

            pickupDateButton.setVisibility(View.VISIBLE);
        }

        preferencesView = (TextView) findViewById(R.id.preferences_tv);
        preferencesButton = findViewById(R.id.preferences_btn);

        preferencesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog receives the current list, and its result replaces the list through
                // setServiceOptions.
                PreferencesDialog dialog = new PreferencesDialog(NewOrderAdvancedActivity.this, serviceOptions);

                dialog.setListener(new PreferencesDialog.PreferencesListener() {

                    @Override
                    public void onPreferencesSelected(ArrayList<ServiceOption> options) {
                        setServiceOptions(options);
                    }
                });

                dialog.show();
            }
        });

        preferencesImageView = (ImageView) findViewById(R.id.preferences_iv);

        // Initialize payment type selection button
        paymentMethodView = (TextView) findViewById(R.id.payment_method_tv);
        paymentMethodButton = findViewById(R.id.payment_method_btn);

        paymentMethodButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog receives the current paymentType, pickupDate and fixyMode, so the
                // choices it offers can depend on them.
                PaymentMethodDialog dialog = new PaymentMethodDialog(NewOrderAdvancedActivity.this, paymentType, pickupDate, fixyMode);

                dialog.setListener(new PaymentMethodDialog.PaymentMethodListener() {
                    // Card in the taxi is the only choice that adds the configured default service
                    // option. The other choices remove the options flagged as selected.
                    @Override
                    public void onCardInTaxiSelected() {
                        paymentType = 4;
                        paymentMethodView.setText(R.string.payment_by_card_in_taxi);
                        voucherCode = null;
                        cardName = null;

                        addDefaultServiceOption();
                    }

                    @Override
                    public void onCashSelected() {
                        paymentType = 1;
                        paymentMethodView.setText(R.string.cash);
                        voucherCode = null;
                        cardName = null;

                        removeSelectedServiceOptions();
                    }

                    @Override
                    public void onCardSelected(CardInfo item) {
                        paymentType = 3;
                        paymentMethodView.setText(item.getBrandName() + " " + getString(R.string.card_number_prefix) + item.pan);
                        cardName = item.name;
                        voucherCode = null;

                        removeSelectedServiceOptions();
                    }

                    @Override
                    public void onVoucherSelected(AccountVerification result) {
                        paymentType = 2;
                        paymentMethodView.setText(getString(R.string.voucher_account) + "\n" + result.companyName + " " +
                                GeoUtils.formatCardNumber(result.qrCodeValue));
                        voucherCode = result.qrCodeValue;
                        cardName = null;

                        removeSelectedServiceOptions();
                    }
                });

                dialog.show();
            }
        });

        // hide payment selection if no valid options
        if (!App.getInstance().isVoucherAccountsEnabled() && !App.getInstance().isPaymentMethodEspagoEnabled() &&
                App.getInstance().getDefaultServiceOption() == null) {
            paymentMethodButton.setVisibility(View.GONE);
        }

        commentView = (TextView) findViewById(R.id.comment_tv);
        commentButton = findViewById(R.id.comment_btn);

        commentButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog starts with the current comment, which may be null.
                CommentDialog dialog = new CommentDialog(NewOrderAdvancedActivity.this, comment);

                dialog.setListener(new CommentDialog.OnCommentListener() {

                    @Override
                    public void onComment(String result) {
                        comment = result;
                        commentView.setText(comment);
                    }
                });

                dialog.show();
            }
        });

        discountKeyView = (TextView) findViewById(R.id.discount_key_tv);
        discountKeyButton = findViewById(R.id.discount_key_btn);

        // Without discounts enabled, the button is hidden and discount stays empty.
        if (App.getInstance().isDiscountEnabled()) {
            discountKeyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DiscountDialog dialog = new DiscountDialog(NewOrderAdvancedActivity.this);

                    dialog.setOnSubmitListener(new DiscountDialog.Listener() {

                        @Override
                        public void onSubmit(String result) {
                            // The progress dialog shown here is dismissed by either callback of
                            // CheckDiscountKeyTask.
                            showProgress(R.string.please_wait);
                            handler.post(new CheckDiscountKeyTask(result));
                        }
                    });

                    dialog.show();
                }
            });

            discountKeyButton.setVisibility(View.VISIBLE);
        } else {
            discountKeyButton.setVisibility(View.GONE);
        }

        // Initialize selection type
        selectionTypeView = (TextView) findViewById(R.id.selection_type_tv);

        // Initialize simulate progress bar
        simulateProgressBar = (LinearLayout) findViewById(R.id.simulate_progress_bar);

        View progress = findViewById(R.id.simulate_progress_iv);
        // The spinner animates from the start, and only simulateProgressBar's visibility turns it
        // on and off.
        progress.startAnimation(AnimationUtils.loadAnimation(this, R.anim.progress_rotation));

        arrivalTimeView = (TextView) findViewById(R.id.arrival_time_tv);
        priceView = (TextView) findViewById(R.id.price_tv);
        priceView.setSelected(true);
        estimatedPriceView = (TextView) findViewById(R.id.estimated_price_tv);
        simulateConnectionErrorView = (TextView) findViewById(R.id.simulate_connection_error_tv);
        simulateEnterAddressView = (TextView) findViewById(R.id.simulate_enter_address_tv);

        // The initial label for this mode. updatePriceLabel replaces it once a simulation returns
        // a price.
        if (App.getInstance().isEnterEndAddressToSeePriceShown()) {
            estimatedPriceView.setText(R.string.price_guaranteed);
        }

        // Initialize address from
        Address2 fromAddress = getIntent().getParcelableExtra("address_from");
        // A missing extra leaves the empty addressFrom in place, which makes updateSummary show
        // the enter-address hint.
        if (fromAddress != null) {
            setAddressFrom(fromAddress);
        }

        // Initialize address to
        Address2 toAddress = getIntent().getParcelableExtra("address_to");
        if (toAddress != null) {
            setAddressTo(toAddress);
        }

        // Initialize pickup date
        long time = getIntent().getLongExtra("pickup_date", 0);
        // 0, or a missing extra, means an immediate order. setPickupDate(null) still runs so the
        // label and the first simulation happen.
        if (time > 0) {
            Date date = new Date();
            date.setTime(time);

            setPickupDate(date);
        } else {
            setPickupDate(null);
        }

        // Initialize selection type
        int type = getIntent().getIntExtra("selection_type", 0);
        TripInfo taxi = getIntent().getParcelableExtra("selected_taxi");

        // A missing extra gives type 0, which setSelectionType treats like any type other than 1
        // and 3: it shows the cheapest taxi label.
        setSelectionType(type, taxi);

        fixyMode = getIntent().getIntExtra("fixy_mode", 1);

        // Card payment needs the saved card list. paymentType stays 0 and the button stays
        // disabled until LoadCardsTask finishes or the 5 second timeout falls back to cash, so the
        // order button refuses until then.
        if (App.getInstance().isPaymentMethodEspagoEnabled() || fixyMode == 2) {
            paymentType = 0;

            paymentMethodButton.setEnabled(false);

            // The timeout is posted before execute, so it covers the whole lookup.
            timeoutHandler.postDelayed(loadCardsTimeout, 5000);

            loadCardsTask = new LoadCardsTask();
            loadCardsTask.execute();
        } else {
            // Without card payment, cash is preselected so an order can be placed at once.
            paymentType = 1;
            paymentMethodView.setText(R.string.cash);
        }

        // Initialize service type
        serviceType = getIntent().getIntExtra("service_type", 0);
        // May be null when the extra is absent. It is then passed on to the tasks unchanged.
        serviceDetails = getIntent().getStringExtra("service_details");

        View serviceBlock = findViewById(R.id.service_block);

        if (serviceType == 0) {
            serviceBlock.setVisibility(View.GONE);
        } else {
            TextView serviceTypeView = (TextView) findViewById(R.id.service_type_tv);
            TextView serviceDetailsView = (TextView) findViewById(R.id.service_details_tv);

            // Types 1 and 2 show the details text. Types 3 and 4 hide it. Other nonzero values
            // leave the default label but still show the block.
            if (serviceType == 1) {
                serviceTypeView.setText(R.string.shopping);

                serviceDetailsView.setText(serviceDetails);
                serviceDetailsView.setVisibility(View.VISIBLE);
            } else if (serviceType == 2) {
                serviceTypeView.setText(R.string.medicines);

                serviceDetailsView.setText(serviceDetails);
                serviceDetailsView.setVisibility(View.VISIBLE);
            } else if (serviceType == 3) {
                serviceTypeView.setText(R.string.parcel);

                serviceDetailsView.setVisibility(View.GONE);
            } else if (serviceType == 4) {
                serviceTypeView.setText(R.string.premium);

                serviceDetailsView.setVisibility(View.GONE);
            }

            serviceBlock.setVisibility(View.VISIBLE);
        }

        // This mode hides the optional controls, and onResume submits the order by itself.
        if (App.getInstance().isPatersonTaxiEnabled()) {
            hideOptionalViews();
        }
    }

    @Override
    protected void onDestroy() {
        // quit drops runnables still queued on the thread, such as delayed status polls and
        // retries.
        super.onDestroy();

        stopHandlerThread();
        dismissProgress();
    }

    @Override
    protected void onPause() {
        // Stopping here matches the start in onResume, so the service runs only while the screen
        // is in the foreground.
        super.onPause();

        // Updates are paired with start in onResume, so they run only while the screen is
        // in the foreground.
        orderService.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        tracker.setScreenName("NewOrderAdvancedActivity");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

        // Ensures a session exists before the orders lookup below uses the credentials.
        App.getInstance().ensureSession();

        orderService.start();

        // The corporate is chosen from the pickup location before simulating. The summary is not
        // refreshed while the status dialog is up, which keeps the view stable during an active
        // order.
        if (addressFrom.isLocated()) {
            App.getInstance().updateCurrentCorporate(addressFrom.toLatLng());

            if (orderDialog == null || !orderDialog.isShowing()) {
                updateSummary();
            }
        }

        // Try to add order automatically
        if (App.getInstance().isPatersonTaxiEnabled()) {
            if (!addingOrder && isOrderValid()) {
                if (NetworkUtils.checkNetworkOrAlert(NewOrderAdvancedActivity.this)) {
                    submitOrder();
                }
            }
        }

        // Fetches the user's orders on every resume. isReady decides whether a non-empty result
        // opens the orders list.
        handler.post(new GetOrdersTask(App.getInstance().getCredentials().login, App.getInstance().isReady()));
    }

    /**
     * Hides the optional controls. The payment and comment values already set still go into the
     * order.
     */
    protected void hideOptionalViews() {
        additionalOptionHeader.setVisibility(View.GONE);
        pickupDateButton.setVisibility(View.GONE);
        commentButton.setVisibility(View.GONE);
        preferencesButton.setVisibility(View.GONE);
        paymentMethodButton.setVisibility(View.GONE);
        summaryMessageView.setVisibility(View.GONE);
    }

    /**
     * Posts a simulation only when the pickup point is located. For example, with no pickup
     * address the spinner and results keep their state and only the enter-address hint becomes
     * visible.
     */
    private void updateSummary() {
        Order order = buildOrder();

        if (order.toPickupPoint().isLocated()) {
            simulateProgressBar.setVisibility(View.VISIBLE);
            arrivalTimeView.setVisibility(View.GONE);
            estimatedPriceView.setVisibility(View.GONE);
            priceView.setVisibility(View.GONE);
            simulateConnectionErrorView.setVisibility(View.GONE);
            simulateEnterAddressView.setVisibility(View.GONE);

            handler.post(new SimulateTask(order));
        } else {
            simulateEnterAddressView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The first poll comes 3000 ms after the order is accepted. GetOrderStatusTask then chains
     * each later poll.
     */
    private void scheduleOrderStatus() {
        if (orderId != 0) {
            handler.postDelayed(new GetOrderStatusTask(orderId), 3000);
        }
    }

    private void clearOrderId() {
        orderId = 0;
    }

    /**
     * Labels the price as guaranteed or estimated.
     */
    private void updatePriceLabel() {
        // Fixy mode 2 and an always guaranteed price guarantee the price; mode 1 always estimates; in
        // other modes accurate addresses guarantee it only for a complete route.
        if (fixyMode == 2 || App.getInstance().isPriceGuaranteedAlways()) {
            estimatedPriceView.setText(R.string.price_guaranteed);
        } else if (fixyMode == 1) {
            estimatedPriceView.setText(R.string.estimated_price);
        } else if (App.getInstance().isPriceGuaranteedWhenAddressesAccurate() && isRouteComplete()) {
            estimatedPriceView.setText(R.string.price_guaranteed);
        } else {
            estimatedPriceView.setText(R.string.estimated_price);
        }
    }

    /**
     * Codes 1, 6 and 16 only stop following the order. Codes 7, 8, 9, 10 and 13 also remove it
     * from the server list and the local list. Every other code only updates the dialog.
     */
    private void onOrderState(StatusCode state) {
        // Additional handling of specific order states
        switch (state.code) {
            case 1:
            case 6:
            case 16: {
                clearOrderId();
                break;
            }

            case 7:
            case 8:
            case 9:
            case 10:
            case 13: {
                // Runs before clearOrderId, so the removal gets the real id and not 0.
                removeOrder(orderId);
                clearOrderId();
                break;
            }

            default:
                break;
        }

        // UI recover
        if (orderDialog != null) {
            // The dialog is updated for every state, including those that end the polling.
            orderDialog.setStatus(state);
        }
    }

    /**
     * Stores the date, sets the label and refreshes the simulation. With no date the label depends
     * on whether ASAP orders are allowed, because without them an order needs a date to pass
     * isOrderValid.
     */
    private void setPickupDate(Date date) {
        pickupDate = date;

        if (pickupDate != null) {
            pickupDateView.setText(DateHelper.formatRelative(this, pickupDate));
        } else {
            if (App.getInstance().isAsapOrderEnabled()) {
                pickupDateView.setText(R.string.as_soon_as_possible);
            } else {
                pickupDateView.setText(R.string.select);
            }
        }

        updateSummary();
    }

    private void setServiceOptions(ArrayList<ServiceOption> options) {
        // The dialog result replaces the whole list. While paying by card in the taxi, the default
        // option is appended again so the card payment keeps it.
        serviceOptions = options;

        // Card payment in the taxi keeps its default option
        if (paymentType == 4) {
            ServiceOption defaultOption = App.getInstance().getDefaultServiceOption();

            if (defaultOption != null) {
                serviceOptions.add(defaultOption);
            }
        }

        updateServiceOptionsText();

        updateSummary();
    }

    private void updateServiceOptionsText() {
        // Builds a comma list of labels for entries whose selected flag is false. For example, A
        // (false), B (true) and C (false) give "A, C", and an empty list clears the text.
        String text = "";

        for (int i = 0; i < serviceOptions.size(); i++) {
            // Lists only entries whose selected flag is false, separated by commas.
            if (!serviceOptions.get(i).selected) {
                if (!text.isEmpty()) {
                    text += ", ";
                }

                text += serviceOptions.get(i).label;
            }
        }

        preferencesView.setText(text);
    }

    /**
     * Rebuilds the order so the checks see the current fields. Each refusal shows its own message
     * and stops at the first failed check.
     */
    private boolean isOrderValid() {
        Order order = buildOrder();

        // An immediate order in Uber mode needs the last simulation to have reported status 1,
        // meaning a taxi is available.
        if (App.getInstance().isUberEnabled() && order.startTime == order.endTime && simulateStatus != 1) {
            showMessage(R.string.selected_taxi_not_available_warning);

            return false;
        }

        if (!order.toPickupPoint().isLocated()) {
            showMessage(R.string.start_address_is_incorrect);

            return false;
        }

        // Without ASAP orders enabled, immediate orders are refused and a pickup date is
        // required.
        if (!App.getInstance().isAsapOrderEnabled() && order.startTime == order.endTime) {
            showMessage(R.string.select_pickup_date);

            return false;
        }

        return true;
    }

    /**
     * Decides the order type, price and taxi id, then posts AddOrderTask behind a progress dialog.
     * For example, in the isUberEnabled mode with no date, lastPrice 25.0 and a taxi with id 7, it
     * sends type 3 with 25.0 and 7. With fixyMode 2 it sends type 4 with fixyPrice, while taxiId
     * stays 7.
     */
    private void submitOrder() {
        Order order = buildOrder();
        String user = App.getInstance().getUserLogin();

        int orderType = selectionType;
        double price = 0;
        int taxiId = 0;

        // In Uber mode, an immediate order becomes type 3 and carries the last simulated price
        // and the chosen taxi id, or 0 if none.
        if (App.getInstance().isUberEnabled() && order.startTime == order.endTime) {
            orderType = 3;
            price = lastPrice;

            if (selectedTaxi != null) {
                taxiId = selectedTaxi.id;
            }
        }

        // Fixy mode 2 takes precedence over the Uber case and sends the fixed price computed
        // in SimulateTask.
        if (fixyMode == 2) {
            orderType = 4;
            price = fixyPrice;
        }

        showProgress(R.string.please_wait);

        // isRouteComplete fills the airportFlag parameter. A serviceType of 0 is sent as an empty
        // string.
        handler.post(new AddOrderTask(order, user, orderType, taxiId, price, isRouteComplete(), discount,
                serviceType == 0 ? "" : Integer.toString(serviceType), serviceDetails));
    }

    /**
     * Posted to the background thread, where SaveOrderRunnable registers the order locally and on
     * the server.
     */
    private void saveOrder(Order order) {
        handler.post(new SaveOrderRunnable(order));
    }

    /**
     * contains uses the equals method of ServiceOption, so the default is added at most once by
     * this method. The simulation reruns only when the list changed.
     */
    private void addDefaultServiceOption() {
        ServiceOption defaultOption = App.getInstance().getDefaultServiceOption();

        if (defaultOption != null) {
            if (!serviceOptions.contains(defaultOption)) {
                serviceOptions.add(defaultOption);

                updateSummary();
            }
        }
    }

    /**
     * Removes every entry flagged as selected through the iterator, which avoids a
     * ConcurrentModificationException. The simulation reruns once for each removed entry.
     */
    private void removeSelectedServiceOptions() {
        for (Iterator<ServiceOption> iterator = serviceOptions.iterator(); iterator.hasNext(); ) {
            if (iterator.next().selected) {
                iterator.remove();

                updateSummary();
            }
        }
    }

    /**
     * With more than one corporate a list dialog lets the user pick. Otherwise the single
     * corporate phone is called, or a toast says no number is set.
     */
    private void callCorporatePhone() {
        if (App.getInstance().getCorporateList().size() > 1) {
            new CorporateListDialog(this).show();
        } else {
            String phone = App.getInstance().getCorporatePhone();
            if (phone != null && !phone.isEmpty()) {
                App.getInstance().callPhone(phone);
            } else {
                App.getInstance().showToast(R.string.corporate_phone_number_not_set);
            }
        }
    }

    private void startHandlerThread() {
        // Background priority keeps the network tasks from competing with the UI thread.
        handlerThread = new HandlerThread("NewOrderAdvancedActivity", android.os.Process.THREAD_PRIORITY_BACKGROUND);

        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());
    }

    private void stopHandlerThread() {
        // Quitting the looper ends the thread. Posts made after this have nowhere to run.
        if (handlerThread != null) {
            handlerThread.quit();

            handlerThread = null;
        }

        handlerThread = null;
    }

    /**
     * Builds a new Order from the current fields on each call, so startTime is always the moment
     * of the call.
     */
    private Order buildOrder() {
        Order order = new Order();

        // Add current user
        order.userLogin = App.getInstance().getCredentials().login;

        // Add address from
        order.pickupCity = addressFrom.label;
        order.pickupStreet = addressFrom.street;
        order.pickupHouseNumber = addressFrom.houseNumber;
        order.latitude = addressFrom.latitude;
        order.longitude = addressFrom.longitude;

        // The corporate id is stored in corporateLicence, which GetOrdersTask later compares together
        // with the order id.
        order.corporateLicence = App.getInstance().getCurrentCorporateLicence();

        // Add address to
        order.dropoffCity = addressTo.label;
        order.dropoffStreet = addressTo.street;
        order.dropoffHouseNumber = addressTo.houseNumber;
        order.dropoffLatitude = addressTo.latitude;
        order.dropoffLongitude = addressTo.longitude;

        // Add time
        if (pickupDate != null) {
            order.startTime = DateHelper.now();
            order.endTime = pickupDate;
        } else {
            order.startTime = DateHelper.now();
            order.endTime = order.startTime;
        }

        // Add service options
        for (ServiceOption option : serviceOptions) {
            // Appends the id of each option followed by a space to order.options. For example, ids
            // 3 and 5 add "3 5 ".
            order.options += option.id + " ";
        }

        // Add comment
        if (comment != null) {
            order.comment = comment;
        }

        // Add voucher account QR-code
        if (voucherCode != null) {
            order.voucher = voucherCode;
        }

        // Add card payment selection
        if (cardName != null) {
            order.card = cardName;
        }

        return order;
    }

    /**
     * Clearing the field makes the next showProgress create a new dialog.
     */
    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();

            progressDialog = null;
        }
    }

    /**
     * Posts the server removal. The local entry is removed only after the server reports success.
     */
    private void removeOrder(long orderId) {
        handler.post(new RemoveOrderRunnable(orderId));
    }

    /**
     * Updates the label and the current corporate but does not refresh the simulation.
     * onActivityResult and onResume do that.
     */
    private void setAddressFrom(Address2 addressFrom) {
        this.addressFrom = addressFrom;

        addressFromView.setText(addressFrom.toString());

        App.getInstance().updateCurrentCorporate(this.addressFrom.toLatLng());
    }

    /**
     * A drop-off without a location hides its block and switches the header to the pickup-only
     * text.
     */
    private void setAddressTo(Address2 addressTo) {
        this.addressTo = addressTo;

        if (this.addressTo.isLocated()) {
            addressToView.setText(this.addressTo.toString());
            addressToBlock.setVisibility(View.VISIBLE);

            fromToHeaderView.setText(R.string.address_from_and_to);
        } else {
            addressToBlock.setVisibility(View.GONE);

            fromToHeaderView.setText(R.string.address_from);
        }
    }

    /**
     * Captures orderId when called. The task itself only logs the reply.
     */
    private void postOrderState(StatusCode state) {
        handler.post(new SetOrderStateTask(orderId, state));
    }

    /**
     * Type 3 needs a taxi: it shows the taxi's name and locks preferences. Type 1 shows the
     * nearest taxi label. Every other value, including 3 without a taxi, shows the cheapest taxi
     * label but still stores the given type, so 3 with a null taxi keeps selectionType 3.
     */
    private void setSelectionType(int type, TripInfo taxi) {
        if (type == 3 && taxi != null) {
            selectionType = type;

            selectedTaxi = taxi;
            selectionTypeView.setText(selectedTaxi.name);

            preferencesButton.setEnabled(false);

            preferencesImageView.setVisibility(View.GONE);
        } else if (type == 1) {
            selectionType = type;

            selectionTypeView.setText(getString(R.string.nearest_taxi));

            selectedTaxi = null;
        } else {
            selectionType = type;

            selectionTypeView.setText(getString(R.string.cheapest_taxi));

            selectedTaxi = null;
        }
    }

    /**
     * True only when both addresses exist and both report extra details. updatePriceLabel and
     * AddOrderTask use it.
     */
    public boolean isRouteComplete() {
        return addressFrom != null && addressFrom.hasExtraDetails() && addressTo != null &&
                addressTo.hasExtraDetails();
    }

    private void showProgress(int resource) {
        // One dialog is reused, so repeated calls only change its message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }

        progressDialog.setMessage(getString(resource));
        progressDialog.show();
    }

    private void showMessage(int resource) {
        new MessageDialog(this, getString(resource), null).show();
    }

    @Override
    public void onProtocolError() {
        // Moves to the UI thread before showing the actualization dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                App.getInstance().showActualizationDialog(NewOrderAdvancedActivity.this);
            }
        });
    }

    @Override
    public void onFailure() {
    }

    /**
     * Runs the price and arrival simulation for one built order on the background thread. Its
     * callbacks move to the UI thread, and the Order kept here lets them tell immediate orders
     * from scheduled ones.
     */
    class SimulateTask extends PagedSearchTask {
        Order order;

        public SimulateTask(Order order) {
            // The selection type, taxi id, discount and service fields are read now on the UI
            // thread, so later changes do not affect this request.
            super(order, selectionType, selectedTaxi == null ? 0 : selectedTaxi.id, discount,
                    serviceType == 0 ? "" : Integer.toString(serviceType),
                    serviceDetails, NewOrderAdvancedActivity.this, App.getInstance().getCorporateEndpoint());

            this.order = order;
        }

        /**
         * Any failure hides the spinner and results and shows the connection error text.
         */
        @Override
        public void onFailure(int code) {
            Log.i("SimulateRunnable", "onError " + code);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    simulateProgressBar.setVisibility(View.GONE);
                    arrivalTimeView.setVisibility(View.GONE);
                    priceView.setVisibility(View.GONE);
                    estimatedPriceView.setVisibility(View.GONE);
                    simulateConnectionErrorView.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Results arrive in posting order on the single thread. A later simulation's result
         * therefore overwrites an earlier one in the views.
         */
        @Override
        public void onSuccess(final SimulateReplayMessage result) {
            Log.i("SimulateRunnable", result.toString());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    simulateProgressBar.setVisibility(View.GONE);
                    simulateConnectionErrorView.setVisibility(View.GONE);
                    estimatedPriceView.setVisibility(View.GONE);

                    // Stored before the switch so isOrderValid sees every status, including those
                    // with no branch.
                    simulateStatus = result.status;

                    switch (result.status) {
                        case 1: {
                            // With destination addresses enabled, arrival time and price use
                            // separate views. Otherwise the arrival time goes into priceView
                            // below.
                            if (App.getInstance().isDestinationAddressEnabled()) {
                                arrivalTimeView.setVisibility(View.VISIBLE);

                                if (order.endTime == order.startTime) {
                                    arrivalTimeView.setText(getString(R.string.arrival_time) +
                                            DateHelper.timeLeftRange(NewOrderAdvancedActivity.this, result.arrivalTime));
                                } else {
                                    arrivalTimeView.setText(getString(R.string.term_order));
                                }

                                arrivalTimeView.setSelected(true);

                                priceView.setVisibility(View.GONE);

                                // Service orders show a rounded price even without a drop-off.
                                // Only service type 4 adds the price label.
                                if (result.price > 0 && serviceType != 0) {
                                    priceView.setText(CurrencyUtils.formatPrice(GeoUtils.formatRoundedPrice(result.price)));
                                    priceView.setVisibility(View.VISIBLE);

                                    if (serviceType == 4) {
                                        estimatedPriceView.setVisibility(View.VISIBLE);
                                    } else {
                                        estimatedPriceView.setVisibility(View.GONE);
                                    }
                                } else if (result.price > 0 && order.toDropoffPoint().isLocated()) {
                                    // A price above the max estimated price is shown as to be
                                    // determined instead of a number.
                                    if (result.price > App.getInstance().getMaxEstimatedPrice()) {
                                        priceView.setText(getString(R.string.to_determine));
                                    } else {
                                        // fixyMode 2 shows a single converted price and remembers
                                        // it for submitOrder. fixyMode 1 shows a range using
                                        // priceMultiplierMax. Other modes format with a rate flag
                                        // that is true for scheduled orders.
                                        if (fixyMode == 2) {
                                            fixyPrice = GeoUtils.convertPrice(result.price, result.priceMultiplierMin);

                                            priceView.setText(CurrencyUtils.formatPrice(GeoUtils.formatConvertedPrice(
                                                    result.price, result.priceMultiplierMin)));
                                        } else {
                                            if (fixyMode == 1) {
                                                priceView.setText(CurrencyUtils.formatPrice(GeoUtils.formatPriceRange(result.price, result.priceMultiplierMax)));
                                            } else {
                                                priceView.setText(CurrencyUtils.formatPrice(GeoUtils.formatPriceWithRate(result.price, order.startTime == order.endTime ? false : true)));
                                            }
                                        }
                                    }

                                    // updatePriceLabel sets the label text before the label
                                    // becomes visible.
                                    priceView.setVisibility(View.VISIBLE);
                                    updatePriceLabel();
                                    estimatedPriceView.setVisibility(View.VISIBLE);
                                }

                                // Stored even when the price is 0 or was not shown.
                                lastPrice = result.price;
                            } else {
                                // Without destination addresses the arrival time is shown in
                                // priceView under a small label. When timeLeftRange returns the
                                // unknown text, a missing taxi message is shown instead.
                                if (order.endTime == order.startTime) {
                                    String time = DateHelper.timeLeftRange(NewOrderAdvancedActivity.this, result.arrivalTime);

                                    if (time.equalsIgnoreCase(getString(R.string.unknown))) {
                                        arrivalTimeView.setText(getString(R.string.missing_taxi));
                                        arrivalTimeView.setVisibility(View.VISIBLE);
                                    } else {
                                        priceView.setText(time);
                                        arrivalTimeView.setText(getString(R.string.arrival_time_small));

                                        arrivalTimeView.setVisibility(View.VISIBLE);
                                        priceView.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    priceView.setText(getString(R.string.term_order));

                                    priceView.setVisibility(View.VISIBLE);
                                }

                                arrivalTimeView.setSelected(true);
                            }

                            // In Uber mode, the taxi proposed by the server becomes the selection
                            // unless the user picked a specific taxi.
                            if (App.getInstance().isUberEnabled() && selectionType != 3) {
                                if (result.detail != null) {
                                    selectedTaxi = result.detail;
                                }
                            }

                            // Arrival time is shown only when taxi simulation results are shown,
                            // overriding any visibility set above.
                            if (!App.getInstance().isTaxiSimulationResultsShown())
                                arrivalTimeView.setVisibility(View.GONE);

                            break;
                        }

                        // Status 3 still shows a price when one came back. Unlike status 1, it
                        // also accepts a service order without a drop-off, and it keeps lastPrice
                        // only when fixyMode is not 0.
                        case 3: {
                            // An immediate order says no taxi is available. A scheduled order
                            // shows the term order text in whichever view fits the destination
                            // mode.
                            if (order.endTime == order.startTime) {
                                arrivalTimeView.setText(getString(R.string.missing_taxi));
                                arrivalTimeView.setVisibility(View.VISIBLE);

                                if (App.getInstance().isUberEnabled()) {
                                    showMessage(R.string.selected_taxi_not_available_warning);
                                }
                            } else if (App.getInstance().isDestinationAddressEnabled()) {
                                arrivalTimeView.setText(getString(R.string.term_order));
                                arrivalTimeView.setVisibility(View.VISIBLE);
                            } else {
                                priceView.setText(getString(R.string.term_order));
                                priceView.setVisibility(View.VISIBLE);
                            }

                            arrivalTimeView.setSelected(true);

                            if (result.price > 0 && serviceType != 0) {
                                priceView.setText(CurrencyUtils.formatPrice(GeoUtils.formatRoundedPrice(result.price)));
                                priceView.setVisibility(View.VISIBLE);

                                if (serviceType == 4) {
                                    estimatedPriceView.setVisibility(View.VISIBLE);
                                } else {
                                    estimatedPriceView.setVisibility(View.GONE);
                                }
                            } else if (result.price > 0 && (order.toDropoffPoint().isLocated() || serviceType != 0)) {
                                if (result.price > App.getInstance().getMaxEstimatedPrice()) {
                                    priceView.setText(getString(R.string.to_determine));
                                } else {
                                    if (fixyMode == 2) {
                                        fixyPrice = GeoUtils.convertPrice(result.price, result.priceMultiplierMin);

                                        priceView.setText(CurrencyUtils.formatPrice(GeoUtils.formatConvertedPrice(
                                                result.price, result.priceMultiplierMin)));
                                    } else {
                                        if (fixyMode == 1) {
                                            priceView.setText(CurrencyUtils.formatPrice(GeoUtils.formatPriceRange(result.price, result.priceMultiplierMax)));
                                        } else {
                                            priceView.setText(CurrencyUtils.formatPrice(GeoUtils.formatPriceWithRate(result.price, order.startTime == order.endTime ? false : true)));
                                        }
                                    }
                                }

                                if (serviceType == 4) {
                                    estimatedPriceView.setVisibility(View.VISIBLE);
                                }

                                priceView.setVisibility(View.VISIBLE);
                                updatePriceLabel();
                                estimatedPriceView.setVisibility(View.VISIBLE);
                            }

                            if (fixyMode != 0) {
                                lastPrice = result.price;
                            }

                            if (!App.getInstance().isTaxiSimulationResultsShown())
                                arrivalTimeView.setVisibility(View.GONE);

                            break;
                        }

                        // Statuses 5, 2 and 4 show only a message in the arrival view, plus a
                        // warning dialog for immediate orders in the isUberEnabled mode.
                        case 5: {
                            arrivalTimeView.setVisibility(View.VISIBLE);
                            arrivalTimeView.setText(getString(R.string.taxi_not_available));
                            arrivalTimeView.setSelected(true);

                            if (App.getInstance().isUberEnabled() && order.endTime == order.startTime) {
                                showMessage(R.string.selected_taxi_not_available_warning);
                            }

                            break;

                        }

                        case 2:
                        case 4: {
                            arrivalTimeView.setVisibility(View.VISIBLE);
                            arrivalTimeView.setText(getString(R.string.wrong_preference_error));
                            arrivalTimeView.setSelected(true);

                            if (App.getInstance().isUberEnabled() && order.endTime == order.startTime) {
                                showMessage(R.string.selected_taxi_not_available_warning);
                            }

                            break;
                        }

                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Checks a discount key on the server. Both callbacks dismiss the progress dialog that the
     * discount button showed.
     */
    class CheckDiscountKeyTask extends ItemTask {
        public CheckDiscountKeyTask(String key) {
            super(key, NewOrderAdvancedActivity.this, App.getInstance().getCorporateEndpoint());
        }

        /**
         * Used on failure and on any code other than 1. It leaves an empty discount, so the next
         * simulation and order run without one.
         */
        private void resetDiscount() {
            discount = new Amount();
            discountKeyView.setText("");

            new MessageDialog(NewOrderAdvancedActivity.this, getString(R.string.discount_key_not_set), null).show();
        }

        @Override
        public void onFailure(int code) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();

                    Log.e("CheckDiscountKeyRunnable", "CheckDiscountKeyTask error");

                    resetDiscount();
                }
            });
        }

        @Override
        public void onSuccess(final TransferResult result) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();

                    Log.i("CheckDiscountKeyRunnable", "CheckDiscountKeyTask m_status = " + result.code);

                    // Code 1 accepts the key. The view shows the discount's label followed by a
                    // minus and its formatted amount.
                    if (result.code == 1) {
                        discount = result.detail;
                        discountKeyView.setText(discount.label + " -" + discount.format());

                        App.getInstance().showToast(R.string.discount_key_set);
                    } else {
                        resetDiscount();
                    }

                    // Reruns the simulation after both acceptance and reset, so the shown price
                    // matches the discount in use.
                    updateSummary();
                }
            });
        }
    }

    /**
     * Sends the order. The status in the reply decides which dialog follows and whether polling
     * starts.
     */
    class AddOrderTask extends SearchTask {
        Order order;

        public AddOrderTask(Order order, String user, int orderType, int taxiId, double price, boolean airportFlag,
                            Amount discount, String serviceType, String serviceDetails) {
            super(order, user, orderType, taxiId, price, airportFlag, discount, serviceType, serviceDetails,
                    NewOrderAdvancedActivity.this, App.getInstance().getCorporateEndpoint());

            // Set in the constructor, which runs on the UI thread in submitOrder, so the flag is
            // already true before the request goes out.
            addingOrder = true;

            this.order = order;
        }

        /**
         * A failed add does not report an error at once. It allows two lookups and asks
         * GetLastOrderTask whether the order exists, and that task's reply drives the same
         * dialogs. The progress dialog stays up until then.
         */
        @Override
        public void onFailure(int code) {
            Log.i("AddOrderRunnable", "onError " + code);

            retryCount = 2;
            handler.post(new GetLastOrderTask(order));
        }

        @Override
        public void onSuccess(final Ack result) {
            Log.i("AddOrderRunnable", "m_status = " + result.status);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();

                    // The server returns the order id in the orderId field; it is set before the
                    // switch so polling and state changes use it.
                    orderId = result.orderId;

                    switch (result.status) {
                        // Status 1 saves the order under the returned id. A scheduled order
                        // replaces the status dialog with a message whose only button opens the
                        // orders list. An immediate order starts polling.
                        case 1: {
                            orderDialog.show();

                            orderDialog.setStatus(new StatusCode(3));

                            order.id = result.orderId;
                            saveOrder(order);

                            if (order.endTime != order.startTime) {
                                orderDialog.dismiss();

                                MessageDialog dialog = new MessageDialog(NewOrderAdvancedActivity.this, getString(R.string.add_order_replay_term_order_added), null);

                                dialog.setPositiveButton(R.string.orders_list, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(NewOrderAdvancedActivity.this, CurrentOrdersActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                                        finish();
                                    }
                                });

                                dialog.setCancelable(false);
                                dialog.show();
                            } else {
                                scheduleOrderStatus();
                            }
                            break;
                        }

                        // Status 8 shows a message that cannot be dismissed except by going to the
                        // orders list.
                        case 8: {
                            MessageDialog dialog = new MessageDialog(NewOrderAdvancedActivity.this, getString(R.string.add_order_replay_existing), null);

                            dialog.setPositiveButton(R.string.orders_list, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startActivity(new Intent(NewOrderAdvancedActivity.this, CurrentOrdersActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                                    finish();
                                }
                            });

                            dialog.setCancelable(false);
                            dialog.show();

                            break;
                        }

                        case 2: {
                            new MessageDialog(NewOrderAdvancedActivity.this, getString(R.string.add_order_replay_failed_to_add_order), null).show();

                            break;
                        }

                        // Status 3 shows dialog state 2 and saves the order. Polling starts unless
                        // isStopMonitoringWhenOrderOnStock is set.
                        case 3: {
                            orderDialog.show();

                            orderDialog.setStatus(new StatusCode(2));

                            if (!App.getInstance().isStopMonitoringWhenOrderOnStock()) {
                                scheduleOrderStatus();
                            }

                            order.id = result.orderId;
                            saveOrder(order);

                            break;
                        }

                        case 7: {
                            new MessageDialog(NewOrderAdvancedActivity.this, getString(R.string.add_order_replay_missing_taxi), null).show();

                            break;
                        }

                        // The minimum advance time is divided by 60 before formatting. For
                        // example, 1800 gives "30".
                        case 5: {
                            new MessageDialog(NewOrderAdvancedActivity.this,
                                    String.format(getString(R.string.add_order_replay_wrong_pickup_date), String.valueOf(App.getInstance().getMinPickupAdvanceTime() / 60)), null).show();

                            break;
                        }

                        case 4: {
                            new MessageDialog(NewOrderAdvancedActivity.this, getString(R.string.add_order_replay_wrong_preference), null).show();
                            break;
                        }

                        // Status 6 offers a call button that reaches the corporate phone. Its OK
                        // button only closes the dialog.
                        case 6: {
                            MessageDialog dialog = new MessageDialog(NewOrderAdvancedActivity.this, getString(R.string.failure),
                                    getString(R.string.add_order_replay_application_disabled));

                            dialog.setPositiveButton(R.string.CALL, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callCorporatePhone();
                                }
                            });

                            dialog.setNegativeButton(R.string.OK, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                            dialog.show();

                            break;
                        }

                        case 9: {
                            new MessageDialog(NewOrderAdvancedActivity.this, getString(R.string.selected_taxi_not_available_warning), null).show();
                            break;
                        }

                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Loads saved cards off the main thread. onPostExecute picks one and enables the payment
     * button. When cancelled by the timeout, onPostExecute does not run.
     */
    private class LoadCardsTask extends AsyncTask<Void, Void, EspagoClientsResult> {
        @Override
        protected EspagoClientsResult doInBackground(Void... params) {
            // Uses the corporate licence from getCorporateLicence, which may differ from the
            // current corporate licence used in order keys.
            ServerApi serverApi = new ServerApi(App.getInstance().getCredentials(),
                    App.getInstance().getCorporateLicence());

            return serverApi.getEspagoClients();
        }

        @Override
        protected void onPostExecute(EspagoClientsResult result) {
            super.onPostExecute(result);

            if (timeoutHandler != null) {
                // Stops the 5 second fallback, which would otherwise switch to cash after the card
                // is set.
                timeoutHandler.removeCallbacks(loadCardsTimeout);
            }

            CardInfo selectedCard;

            // A null result and an empty list are handled the same way.
            if (result != null && !result.cards.isEmpty()) {
                // Select the last used card
                CardInfo lastCard = null;

                // Searches the whole list, so the last matching card wins. If none matches, the
                // first card is used and saved as the new last card.
                for (CardInfo card : result.cards) {
                    if (card.name.equals(App.getInstance().getLastEspagoClientId())) {
                        lastCard = card;
                    }
                }

                if (lastCard == null) {
                    lastCard = result.cards.get(0);
                    App.getInstance().saveLastEspagoClientId(lastCard.name);
                }

                selectedCard = lastCard;
            } else {
                selectedCard = null;
            }

            if (selectedCard != null) {
                paymentType = 3;
                paymentMethodView.setText(selectedCard.getBrandName() + " " + getString(R.string.card_number_prefix) + selectedCard.pan);
                cardName = selectedCard.name;
                voucherCode = null;
            } else {
                // With no card, fixyMode 2 leaves no payment (type 0 with the none label), so the
                // order button refuses. Other modes fall back to cash.
                if (fixyMode != 2) {
                    paymentType = 1;
                    paymentMethodView.setText(R.string.cash);
                    voucherCode = null;
                    cardName = null;
                } else {
                    paymentType = 0;
                    paymentMethodView.setText(R.string.none);
                    voucherCode = null;
                    cardName = null;
                }
            }

            paymentMethodButton.setEnabled(true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Asks the server for the user's last order after a failed add. Its reply mirrors
     * AddOrderTask's status handling, with codes 1 and 2 treated like AddOrderTask's statuses 1
     * and 3.
     */
    class GetLastOrderTask extends ObjectTask {
        Order order;

        public GetLastOrderTask(Order order) {
            super(order, NewOrderAdvancedActivity.this, App.getInstance().getCorporateEndpoint());

            this.order = order;
        }

        @Override
        public void onFailure(int code) {
            Log.i("GetLastOrderRunnable", "onError " + code);

            // Runs on the background thread, which is the only thread that changes retryCount
            // after AddOrderTask sets it.
            retryCount--;

            // At 0 it shows the connection error, whose OK marks the app ready and closes the
            // screen. Otherwise it posts a new lookup at once, with no delay.
            if (retryCount <= 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();

                        MessageDialog dialog = new MessageDialog(NewOrderAdvancedActivity.this, getString(R.string.connection_error), null);

                        dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                App.getInstance().setReady(true);
                                finish();
                            }
                        });

                        dialog.show();
                    }
                });
            } else {
                handler.post(new GetLastOrderTask(order));
            }
        }

        @Override
        public void onSuccess(final TimeSync result) {
            Log.i("GetLastOrderRunnable", "m_status = " + result.code + " orederId = " + result.orderId);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();

                    // The order id is in the orderId field of this result.
                    orderId = result.orderId;

                    // Code 1 means the order exists: a scheduled order shows the orders list
                    // message, and an immediate one starts polling. Code 2 shows dialog state 2
                    // and always polls. Any other code reports that the order could not be added.
                    switch (result.code) {
                        case 1: {
                            orderDialog.show();

                            orderDialog.setStatus(new StatusCode(3));

                            if (order.endTime != order.startTime) {
                                orderDialog.dismiss();

                                MessageDialog dialog = new MessageDialog(NewOrderAdvancedActivity.this, getString(R.string.add_order_replay_term_order_added), null);

                                dialog.setPositiveButton(R.string.orders_list, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startActivity(new Intent(NewOrderAdvancedActivity.this, CurrentOrdersActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));

                                        finish();
                                    }
                                });

                                dialog.setCancelable(false);
                                dialog.show();
                            } else {
                                scheduleOrderStatus();
                            }

                            // Unlike AddOrderTask, the save here happens after the dialogs for
                            // both scheduled and immediate orders.
                            order.id = result.orderId;
                            saveOrder(order);
                            break;
                        }

                        case 2: {
                            orderDialog.show();

                            orderDialog.setStatus(new StatusCode(2));

                            scheduleOrderStatus();

                            order.id = result.orderId;
                            saveOrder(order);
                            break;
                        }

                        default: {
                            new MessageDialog(NewOrderAdvancedActivity.this, getString(R.string.add_order_replay_failed_to_add_order), null).show();

                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Records an accepted order. The local map entry is added on the UI thread, while the server
     * registration with action 1 runs on the background thread where this runnable executes.
     */
    public class SaveOrderRunnable implements Runnable {
        Order order;

        public SaveOrderRunnable(Order order) {
            this.order = order;
        }

        @Override
        public void run() {
            ServerApi serverApi = new ServerApi(App.getInstance().getCredentials(),
                    App.getInstance().getCorporateLicence());

            // The key pairs the order id with the current corporate licence, which is the same key
            // the watch button and RemoveOrderRunnable build.
            final GeoPoint key = new GeoPoint(order.id, App.getInstance().getCurrentCorporateLicence());

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    App.getInstance().addCurrentOrder(key, order);
                }
            });

            serverApi.addRemoveOrder(key, 1, order.toPickupPoint(), order.toDropoffPoint(),
                    order.endTime, order.startTime);
        }
    }

    /**
     * Sends a new state for an order. The reply is only logged, and no failure callback is
     * overridden here.
     */
    class SetOrderStateTask extends RangeTask {
        public SetOrderStateTask(long orderId, StatusCode orderStatus) {
            super(orderId, orderStatus, NewOrderAdvancedActivity.this, App.getInstance().getCorporateEndpoint());
        }

        @Override
        public void onSuccess(final IntMessage result) {
            Log.i("SetOrderStateRunnable", "SetOrderStateTask m_status=" + result.value);
        }
    }

    /**
     * Polls one order's status. Each result schedules the next poll 3000 ms later while orderId is
     * nonzero, so clearing orderId ends the chain.
     */
    class GetOrderStatusTask extends LongIdTask {
        public GetOrderStatusTask(long orderId) {
            super(orderId, NewOrderAdvancedActivity.this, App.getInstance().getCorporateEndpoint());
        }

        @Override
        public void onFailure(int code) {
            // Only failure code 2 retries, and only while an order is still followed. Other codes
            // end the polling, and connectionFailed keeps its value.
            if (code == 2 && orderId != 0) {
                Log.e("GetOrderStatusRunnable", "Failed to get orders m_status . Try again!");

                handler.postDelayed(new GetOrderStatusTask(orderId), 3000);

                connectionFailed = true;
            }
        }

        @Override
        public void onSuccess(final Schedule result) {
            // Reset on the background thread before the UI update, so a cancel after a good poll
            // posts state 13.
            connectionFailed = false;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i("GetOrderStatusRunnable", "GetOrderStatusTask m_status=" + result.count);

                    // Count 1 passes the server status to onOrderState. Count 2 is treated as
                    // state 10, which removes the order and stops polling. Other counts change
                    // nothing but keep polling.
                    switch (result.count) {
                        case 1: {
                            onOrderState(result.status);
                            break;
                        }
                        case 2:
                            onOrderState(new StatusCode(10));
                            break;
                        default:
                            break;
                    }

                    // Checked after onOrderState, which may have cleared orderId and so ended the
                    // chain.
                    if (orderId != 0) {
                        handler.postDelayed(new GetOrderStatusTask(orderId), 3000);
                    }
                }
            });
        }
    }

    /**
     * Fetches the user's orders from the server and adds any not yet known locally to the app's
     * map and to the server list. When asked, it then opens the orders list.
     */
    class GetOrdersTask extends NameTask {
        String user;

        boolean openOrdersList = false;

        public GetOrdersTask(String user, boolean openOrdersList) {
            super(user, NewOrderAdvancedActivity.this, App.getInstance().getCorporateEndpoint());

            this.user = user;
            this.openOrdersList = openOrdersList;

            Log.i("GetOrdersTask", "GetOrdersTask " + this.user);
        }

        @Override
        public void onFailure(int code) {
            if (code == 2) {
                Log.e("GetOrdersTask", "Failed to get orders data . Try again!");

                // Only failure code 2 retries, after 2000 ms. The retry rereads the login and the
                // ready flag, so a change to either in the meantime is picked up.
                handler.postDelayed(new GetOrdersTask(App.getInstance().getCredentials().login, App.getInstance().isReady()), 2000);
            }
        }

        @Override
        public void onSuccess(final BatchResponse result) {
            Log.i("GetOrdersTask", "onResult = " + result.batchId + " orders size " + result.items.size());
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Collect orders not yet known locally
                    ArrayList<Order> missingOrders = new ArrayList<Order>();

                    // Compares each remote order with every local order, giving n times m checks.
                    // A remote order is missing when no local entry matches both fields.
                    for (Order remoteOrder : result.items) {
                        boolean orderExists = false;

                        for (Order localOrder : App.getInstance().getCurrentOrders().values()) {
                            // An order is known when both the corporate id stored in corporateLicence and
                            // the order id match a local entry.
                            if (remoteOrder != null && localOrder != null &&
                                    remoteOrder.corporateLicence == localOrder.corporateLicence &&
                                    remoteOrder.id == localOrder.id) {
                                orderExists = true;
                            }
                        }

                        if (!orderExists) {
                            Log.i("GetOrdersTask", "missing orderId = " + remoteOrder.id + " street name :" +
                                    remoteOrder.pickupStreet);

                            missingOrders.add(remoteOrder);
                        }
                    }

                    // Register the missing orders locally and on the server
                    for (Order remoteOrder : missingOrders) {
                        // The local key uses the remote order's own corporate licence.
                        // RegisterOrderRunnable builds its server key from the current corporate
                        // licence instead.
                        GeoPoint orderKey = new GeoPoint(remoteOrder.id, remoteOrder.corporateLicence);

                        App.getInstance().addCurrentOrder(orderKey, remoteOrder);

                        handler.post(new RegisterOrderRunnable(remoteOrder));
                    }

                    // Show orders list
                    if (result.items.size() > 0) {
                        if (openOrdersList) {
                            startActivity(new Intent(NewOrderAdvancedActivity.this, CurrentOrdersActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        }
                    }
                }
            });
        }

        /**
         * Registers one order found on the server but missing locally, with action 1 on the
         * background thread. endTime fills both time arguments.
         */
        class RegisterOrderRunnable implements Runnable {
            Order order;

            public RegisterOrderRunnable(Order order) {
                this.order = order;
            }

            @Override
            public void run() {
                ServerApi serverApi = new ServerApi(App.getInstance().getCredentials(),
                        App.getInstance().getCorporateLicence());

                GeoPoint key = new GeoPoint(order.id, App.getInstance().getCurrentCorporateLicence());

                serverApi.addRemoveOrder(key, 1, order.toPickupPoint(),
                        order.toDropoffPoint(), order.endTime, order.endTime);
            }
        }
    }

    /**
     * Removes one order from the server list with action 2. The local entry under the same key is
     * removed on the UI thread only when the result is non-null and reports success, so a failed
     * call leaves it in place.
     */
    class RemoveOrderRunnable implements Runnable {
        long orderId;

        public RemoveOrderRunnable(long orderId) {
            this.orderId = orderId;
        }

        @Override
        public void run() {
            ServerApi serverApi = new ServerApi(App.getInstance().getCredentials(),
                    App.getInstance().getCorporateLicence());

            final GeoPoint key = new GeoPoint(orderId, App.getInstance().getCurrentCorporateLicence());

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

}
