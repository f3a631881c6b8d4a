/*
 * Fills one single-choice list in two stages: onCreate adds the local rows and may start
 * LoadMethodsTask, whose onPostExecute appends the card and voucher rows it fetched, so those
 * always follow the local ones. checkCurrentMethod runs after each stage and ticks the first row
 * whose type equals paymentType. A tap dismisses the dialog and, when a listener is set,
 * onMethodSelected calls the listener method for the row's type.
 */
package app.taxi.mobile.ui.dialog;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import app.api.ServerApi;
import app.geo.GeoUtils;
import app.model.AppConfig;
import app.model.CardInfo;
import app.model.SavedItem;
import app.taxi.core.client.api.result.EspagoClientsResult;
import app.voucher.api.VoucherApiConnection;
import app.voucher.api.VoucherApiConnection.AccountVerification;

import java.util.ArrayList;
import java.util.Date;

/**
 * Offers the payment methods the current company and order allow: cash (not with the fixed price
 * of fixy mode 2), card in the taxi (the company has a default option for it; immediate orders
 * only), the user's saved cards (card payments on, or fixy mode 2) and the saved voucher accounts
 * valid for the company (vouchers on). Cards and vouchers are loaded when the dialog opens.
 */
public class PaymentMethodDialog extends FormDialog {

    public interface PaymentMethodListener {
        void onCardInTaxiSelected();

        void onCashSelected();

        void onCardSelected(CardInfo info);

        void onVoucherSelected(AccountVerification verification);
    }

    /**
     * One row; type is the screens' payment code: 1 cash, 2 voucher, 3 saved card, 4 card in taxi.
     */
    private static class PaymentMethod {
        int type;
        String label;
        CardInfo card;
        AccountVerification voucher;

        PaymentMethod(int type, String label) {
            this.type = type;
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Code of the method to tick, using the row codes 1 to 4.
     */
    private int paymentType;
    /**
     * Null means an immediate order.
     */
    private Date pickupDate;
    private int fixyMode;
    private PaymentMethodListener listener = null;

    private ArrayAdapter<PaymentMethod> adapter;
    private ListView listView;
    private TextView messageView;

    public PaymentMethodDialog(Context context, int paymentType, Date pickupDate) {
        // Fixy mode 1 leaves cash on offer.
        this(context, paymentType, pickupDate, 1);
    }

    public PaymentMethodDialog(Context context, int paymentType, Date pickupDate, int fixyMode) {
        super(context);
        this.paymentType = paymentType;
        this.pickupDate = pickupDate;
        this.fixyMode = fixyMode;
    }

    public void setListener(PaymentMethodListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogLayout(R.layout.dialog_list);

        ((TextView) findViewById(R.id.dialog_title_tv)).setText(R.string.payment_method_dialog_title);
        messageView = (TextView) findViewById(R.id.dialog_message_tv);
        findViewById(R.id.dialog_ok_btn).setVisibility(View.GONE);

        // ArrayAdapter shows each row's toString(), which is its label.
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice);
        listView = (ListView) findViewById(R.id.dialog_lv);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog closes even without a listener; only the callback is skipped then.
                dismiss();
                if (listener != null) {
                    onMethodSelected(adapter.getItem(position));
                }
            }
        });

        if (fixyMode != 2) {
            adapter.add(new PaymentMethod(1, getContext().getString(R.string.cash)));
        }
        // Needs both a default service option and no pickup date, e.g. a pre-booked order never
        // gets this row.
        if (App.getInstance().getDefaultServiceOption() != null && pickupDate == null) {
            adapter.add(new PaymentMethod(4, getContext().getString(R.string.payment_by_card_in_taxi)));
        }
        boolean cards = App.getInstance().isPaymentMethodEspagoEnabled() || fixyMode == 2;
        // The saved items must be non-null, since the task copies them.
        boolean vouchers = App.getInstance().isVoucherAccountsEnabled() && App.getInstance().getSavedItems() != null;
        // The wait message and the task start only when there is something to load; with neither,
        // the local rows are final.
        if (cards || vouchers) {
            messageView.setText(R.string.please_wait);
            messageView.setVisibility(View.VISIBLE);
            new LoadMethodsTask(cards, vouchers).execute();
        }
        // Ticks among the local rows now; a current card or voucher can be ticked only after the
        // task adds its row.
        checkCurrentMethod();
    }

    /**
     * Called only after the listener null check; a type outside 1 to 4 does nothing.
     */
    private void onMethodSelected(PaymentMethod method) {
        switch (method.type) {
            case 1:
                listener.onCashSelected();
                break;
            case 2:
                listener.onVoucherSelected(method.voucher);
                break;
            case 3:
                // The screens preselect this card next time.
                App.getInstance().saveLastEspagoClientId(method.card.name);
                listener.onCardSelected(method.card);
                break;
            case 4:
                listener.onCardInTaxiSelected();
                break;
        }
    }

    /**
     * Stops at the first match, e.g. paymentType 3 with two saved cards ticks the first card.
     */
    private void checkCurrentMethod() {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).type == paymentType) {
                listView.setItemChecked(i, true);
                return;
            }
        }
    }

    private class LoadMethodsTask extends AsyncTask<Void, Void, ArrayList<PaymentMethod>> {
        private boolean cards;
        private ArrayList<SavedItem> vouchers = new ArrayList<>();
        /**
         * These fields are read when the task is constructed on the UI thread, before
         * doInBackground runs.
         */
        private ArrayList<AppConfig> corporates = App.getInstance().getCorporateList();
        private long corporateLicence = App.getInstance().getCurrentCorporateLicence();
        private String cardPrefix = getContext().getString(R.string.card_number_prefix);
        private String voucherLabel = getContext().getString(R.string.voucher_account);

        LoadMethodsTask(boolean cards, boolean vouchers) {
            this.cards = cards;
            if (vouchers) {
                // Copied, so the background loop works on the saved items as they were when
                // loading began.
                this.vouchers.addAll(App.getInstance().getSavedItems());
            }
        }

        @Override
        protected ArrayList<PaymentMethod> doInBackground(Void... params) {
            ArrayList<PaymentMethod> methods = new ArrayList<>();
            if (cards) {
                // A null result from a failed call adds no card rows and shows no error.
                EspagoClientsResult result = new ServerApi(App.getInstance().getCredentials(), App.getInstance().getCorporateLicence()).getEspagoClients();
                if (result != null) {
                    for (CardInfo card : result.cards) {
                        // The label is the brand name, then the card number prefix text, then pan.
                        PaymentMethod method = new PaymentMethod(3, card.getBrandName() + " " + cardPrefix + card.pan);
                        method.card = card;
                        methods.add(method);
                    }
                }
            }
            VoucherApiConnection api = new VoucherApiConnection();
            for (SavedItem item : vouchers) {
                // One verification request per saved item, checked against every company in the
                // list; a null result skips that item.
                VoucherApiConnection.VerificationsResult result = api.verifyMultipleAccounts(corporates, item.title, null);
                if (result == null) {
                    continue;
                }
                // A voucher is offered when its account works with the current company.
                for (AccountVerification verification : result.verifications) {
                    // corporateId is compared with the licence read at construction, and the break
                    // adds at most one row per saved item.
                    if (verification.errorCode == VoucherApiConnection.ERROR_NONE && verification.corporateId == corporateLicence) {
                        if (verification.qrCodeValue == null || verification.qrCodeValue.isEmpty()) {
                            // An empty QR value falls back to the saved item's title, the account
                            // that was verified; this changes the verification object the listener
                            // later receives.
                            verification.qrCodeValue = item.title;
                        }
                        PaymentMethod method = new PaymentMethod(2, voucherLabel + " " + verification.companyName + " " + GeoUtils.formatCardNumber(verification.qrCodeValue));
                        method.voucher = verification;
                        methods.add(method);
                        break;
                    }
                }
            }
            return methods;
        }

        @Override
        protected void onPostExecute(ArrayList<PaymentMethod> methods) {
            // Added after the local rows, so their order stays the same.
            adapter.addAll(methods);
            // "none" appears only when the list has no rows at all, e.g. fixy mode 2 on a
            // pre-booked order with no cards or vouchers.
            if (adapter.isEmpty()) {
                messageView.setText(R.string.none);
            } else {
                messageView.setVisibility(View.GONE);
            }
            // Run again because the current method may be one of the rows just added.
            checkCurrentMethod();
        }
    }
}
