/*
 * Builds the app's navigation drawer by inflating its layout into itself and giving each menu
 * entry a click handler that starts its screen. Optional entries are checked once, in the
 * constructor, against feature switches on App. An entry whose feature is off is hidden together
 * with its divider and gets no handler. The payment-card and call entries add extra checks before
 * anything is opened. The hosting screen updates the current-orders badge through
 * setCurrentOrdersNumber.
 */
package com.quanenor.tma.ui.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;
import com.quanenor.tma.ui.activity.BillDetailsListActivity;
import com.quanenor.tma.ui.activity.CurrentOrdersActivity;
import com.quanenor.tma.ui.activity.HistoryOrdersListActivity;
import com.quanenor.tma.ui.activity.MainAdvancedActivity;
import com.quanenor.tma.ui.activity.MyProfileActivity;
import com.quanenor.tma.ui.activity.PaymentCardsActivity;
import com.quanenor.tma.ui.activity.VoucherAccountsActivity;

import app.taxi.mobile.ui.dialog.CorporateListDialog;
import app.ui.dialog.MessageDialog;

public class Drawer extends LinearLayout {

    /**
     * Constructor context, kept so every click handler can start activities and build dialogs with
     * it.
     */
    protected Context context;

    /**
     * Badge beside the current-orders entry; after construction only setCurrentOrdersNumber
     * changes it.
     */
    protected TextView currentOrdersNumberView;

    public Drawer(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // Inflating with attachToRoot true makes the layout's views children of this LinearLayout,
        // so every findViewById below depends on this call coming first.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.drawer, this, true);

        findViewById(R.id.new_order_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing instance of
                // the target and brings that instance forward instead of stacking a second copy;
                // every entry in the drawer uses it.
                Drawer.this.context.startActivity(new Intent(Drawer.this.context, MainAdvancedActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        });

        findViewById(R.id.current_orders_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Drawer.this.context.startActivity(new Intent(Drawer.this.context, CurrentOrdersActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        });

        findViewById(R.id.my_profile_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Drawer.this.context.startActivity(new Intent(Drawer.this.context, MyProfileActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        });

        // Optional entries follow one pattern: when the App check is false, the button and its
        // divider both become GONE so no stray divider stays, and no click listener is attached.
        View voucherAccounts = findViewById(R.id.voucher_accounts_btn);
        View voucherAccountsDivider = findViewById(R.id.voucher_accounts_divider);
        if (App.getInstance().isVoucherAccountsEnabled()) {
            voucherAccounts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Drawer.this.context.startActivity(new Intent(Drawer.this.context, VoucherAccountsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            });
        } else {
            voucherAccounts.setVisibility(View.GONE);
            voucherAccountsDivider.setVisibility(View.GONE);
        }

        View paymentCards = findViewById(R.id.payment_cards_btn);
        View paymentCardsDivider = findViewById(R.id.payment_cards_divider);
        // The payment-card entry exists only when the Espago payment method is enabled.
        if (App.getInstance().isPaymentMethodEspagoEnabled()) {
            paymentCards.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opening payment cards needs complete user data; without it a message asks
                    // for an email address, and its OK button opens the profile screen instead of
                    // the cards screen.
                    if (!App.getInstance().isUserDataComplete()) {
                        MessageDialog messageDialog = new MessageDialog(Drawer.this.context, Drawer.this.context.getString(R.string.please_set_email_address_info), null);
                        messageDialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Drawer.this.context.startActivity(new Intent(Drawer.this.context, MyProfileActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            }
                        });
                        messageDialog.show();
                    } else {
                        Drawer.this.context.startActivity(new Intent(Drawer.this.context, PaymentCardsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    }
                }
            });
        } else {
            paymentCards.setVisibility(View.GONE);
            paymentCardsDivider.setVisibility(View.GONE);
        }

        View bills = findViewById(R.id.bills_btn);
        View billsDivider = findViewById(R.id.bills_divider);
        if (App.getInstance().isBillsEnabled()) {
            bills.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Drawer.this.context.startActivity(new Intent(Drawer.this.context, BillDetailsListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            });
        } else {
            bills.setVisibility(View.GONE);
            billsDivider.setVisibility(View.GONE);
        }

        View historyOrders = findViewById(R.id.history_orders_btn);
        View historyOrdersDivider = findViewById(R.id.history_orders_divider);
        if (App.getInstance().isHistoryOrdersEnabled()) {
            historyOrders.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Drawer.this.context.startActivity(new Intent(Drawer.this.context, HistoryOrdersListActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            });
        } else {
            historyOrders.setVisibility(View.GONE);
            historyOrdersDivider.setVisibility(View.GONE);
        }

        View callButton = findViewById(R.id.call_btn);
        View callDivider = findViewById(R.id.call_divider);
        if (App.getInstance().isCallToCompanyEnabled()) {
            callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With more than one corporate entry the user picks a number in a dialog; with
                    // one or none the corporate phone is dialled directly.
                    if (App.getInstance().getCorporateList().size() > 1) {
                        new CorporateListDialog(Drawer.this.context).show();
                    } else {
                        String number = App.getInstance().getCorporatePhone();
                        // A null or empty number gives a toast instead of a call, so callPhone
                        // never receives an empty number.
                        if (number == null || number.isEmpty()) {
                            App.getInstance().showToast(R.string.corporate_phone_number_not_set);
                        } else {
                            App.getInstance().callPhone(number);
                        }
                    }
                }
            });
        } else {
            callButton.setVisibility(GONE);
            callDivider.setVisibility(GONE);
        }


        // The privacy policy entry has no feature switch, so it is always shown and always wired.
        findViewById(R.id.private_policy_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = App.getInstance().getPrivacyPolicyUrl();
                // An empty URL makes the tap do nothing.
                if (!url.isEmpty()) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // resolveActivity returns null when no installed app can view the URI;
                    // skipping startActivity then avoids ActivityNotFoundException, and the tap
                    // silently does nothing.
                    if (browserIntent.resolveActivity(Drawer.this.context.getPackageManager()) != null) {
                        Drawer.this.context.startActivity(browserIntent);
                    }
                }
            }
        });
        // Looked up at the end of construction; setCurrentOrdersNumber depends on this field.
        currentOrdersNumberView = (TextView) findViewById(R.id.current_orders_number);
    }

    /**
     * Zero hides the badge; any other value, for example 3, is shown as the text "3" and made
     * visible again, so a badge hidden at 0 reappears once the count changes.
     */
    public void setCurrentOrdersNumber(int number) {
        if (number == 0) {
            currentOrdersNumberView.setVisibility(View.GONE);
        } else {
            currentOrdersNumberView.setText(Integer.toString(number));
            currentOrdersNumberView.setVisibility(View.VISIBLE);
        }
    }
}
