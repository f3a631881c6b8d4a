/*
 * Shows the saved cards and a form for adding a new one. onResume and each successful add run
 * CardsLoadTask, which fetches the card list from the backend and refills the adapter. addCard
 * reads and validates the form. CardAddTask then runs off the UI thread: it first gets a token
 * from the payment API, then registers the token's card id with the backend. On success the
 * number, expiry and CVV fields are cleared and the list reloads.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;
import com.quanenor.tma.ui.view.PreferenceItem;

import app.api.AlertHelper;
import app.api.ServerApi;
import app.core.data.remote.api.result.EspagoClientResult;
import app.model.CardInfo;
import app.payment.api.PaymentApi;
import app.payment.model.CardData;
import app.payment.result.TokenResult;
import app.taxi.core.client.api.result.EspagoClientsResult;
import app.ui.adapter.PaymentCardAdapter;
import app.ui.dialog.ProgressDialog;

import java.util.ArrayList;

/**
 * Lists the user's saved cards and adds a new one: the card is tokenised at the card gateway and
 * the token is then registered with the backend.
 */
public class PaymentCardsActivity extends Activity {
    private PaymentCardAdapter cardsAdapter;
    private ListView cardsListView;
    private TextView emptyCardsTextView;
    /**
     * Acceptance toggle for the policy. Its checked state goes into the card data that validate
     * checks.
     */
    private PreferenceItem acceptItem;
    /**
     * Created for each add in addCard, and dismissed by CardAddTask or onDestroy.
     */
    private ProgressDialog progressDialog;

    private class CardsLoadTask extends AsyncTask<Void, Void, EspagoClientsResult> {
        @Override
        protected EspagoClientsResult doInBackground(Void... params) {
            return new ServerApi(App.getInstance().getCredentials(), App.getInstance().getCorporateLicence()).getEspagoClients();
        }

        @Override
        protected void onPostExecute(EspagoClientsResult result) {
            cardsAdapter.clear();
            // A null result leaves the list empty, with no error shown.
            if (result != null) {
                cardsAdapter.addAll(result.cards);
            }
            // The adapter, not the result, decides visibility, so exactly one of the list and the
            // empty text is shown.
            cardsListView.setVisibility(cardsAdapter.isEmpty() ? View.GONE : View.VISIBLE);
            emptyCardsTextView.setVisibility(cardsAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private class CardAddTask extends AsyncTask<Void, Void, EspagoClientResult> {
        private CardData card;

        CardAddTask(CardData card) {
            this.card = card;
        }

        @Override
        protected EspagoClientResult doInBackground(Void... params) {
            PaymentApi paymentApi = new PaymentApi(App.getInstance().getPaymentApiUrl(),
                    App.getInstance().getPaymentApiKey(), App.getInstance().getPaymentApiSecret());
            TokenResult token = paymentApi.createToken(card);
            // A failed tokenisation returns null without calling the backend, and onPostExecute
            // reports it like any other failure.
            if (token == null) {
                return null;
            }
            // Only the token's card id goes to the backend; the card number itself goes to the
            // payment API alone.
            return new ServerApi(App.getInstance().getCredentials(), App.getInstance().getCorporateLicence()).addEspagoClient(token.card.id);
        }

        @Override
        protected void onPostExecute(EspagoClientResult result) {
            progressDialog.dismiss();
            // Here success is code -1, not isSuccess(). Any other code, or a null result, is shown
            // as an error.
            if (result != null && result.code == -1) {
                App.getInstance().showToast(R.string.card_added);
                // The name fields and the policy toggle keep their values for the next card.
                for (int id : new int[]{R.id.card_number_et, R.id.card_month_et, R.id.card_year_et, R.id.card_cvv_et}) {
                    ((EditText) findViewById(id)).setText("");
                }
                new CardsLoadTask().execute();
            } else {
                AlertHelper.showResultError(PaymentCardsActivity.this, result, null);
            }
        }
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    private void addCard() {
        CardData card = new CardData();
        // Spaces are removed, so "1234 5678" typed in groups becomes "12345678".
        card.number = text(R.id.card_number_et).replace(" ", "");
        card.month = text(R.id.card_month_et);
        card.year = text(R.id.card_year_et);
        card.verificationValue = text(R.id.card_cvv_et);
        card.firstName = text(R.id.card_first_name_et);
        card.lastName = text(R.id.card_last_name_et);
        card.policyAccepted = acceptItem.isChecked();
        // validate returns 0 when the data passes; otherwise it returns a string resource id to
        // show.
        int messageId = card.validate();
        if (messageId != 0) {
            App.getInstance().showToast(messageId);
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.please_wait));
        progressDialog.show();
        // Each add gets a new task and a new progress dialog.
        new CardAddTask(card).execute();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (App.getInstance().isSensorOrientationEnabled()) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        setContentView(R.layout.activity_payment_cards);

        findViewById(R.id.top_bar_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        cardsAdapter = new PaymentCardAdapter(this, new ArrayList<CardInfo>());
        cardsListView = (ListView) findViewById(R.id.payment_cards_lv);
        cardsListView.setAdapter(cardsAdapter);
        emptyCardsTextView = (TextView) findViewById(R.id.payment_cards_empty_tv);
        acceptItem = (PreferenceItem) findViewById(R.id.card_accept_pi);
        acceptItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptItem.toggle();
            }
        });
        findViewById(R.id.card_add_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCard();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().ensureSession();
        // Reloading on every resume keeps the list current when the user returns to the screen.
        new CardsLoadTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
