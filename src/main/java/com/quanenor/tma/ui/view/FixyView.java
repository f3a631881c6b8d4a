/*
 * Shows two price options, a fixed-price button (tariff 2) and a regular tariff button (tariff 1),
 * with prices filled in from a price simulation reply. Tapping a button calls selectTariff, which
 * highlights that button, dims the other and reports the choice to OnTariffSelectedListener. The
 * constructor selects tariff 2 before any listener can be set, so a listener set later is not told
 * of that first choice.
 */
package com.quanenor.tma.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import app.protocol.message.SimulateReplayMessage;
import app.protocol.model.Order;
import app.geo.GeoUtils;
import app.geo.currency.CurrencyUtils;

public class FixyView extends LinearLayout {

    private View fixyButton;
    private View tariffButton;
    private TextView fixyButtonText;
    private TextView fixyPriceText;
    private TextView tariffPriceText;

    /**
     * Overwritten by the constructor's selectTariff(2), so it holds 2 once construction ends.
     */
    private int selectedTariff = 1;

    public FixyView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_fixy, this, true);

        fixyButton = findViewById(R.id.view_fixy_fixy_btn);
        fixyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTariff(2);
            }
        });

        fixyButtonText = (TextView) findViewById(R.id.view_fixy_fixy_btn_tv);
        fixyButtonText.setText(App.getInstance().getFixyTitle());

        fixyPriceText = (TextView) findViewById(R.id.view_fixy_fixy_price_tv);

        tariffButton = findViewById(R.id.view_fixy_tariff_btn);
        tariffButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTariff(1);
            }
        });

        tariffPriceText = (TextView) findViewById(R.id.view_fixy_tariff_price_tv);

        selectTariff(2);

    }

    public void updatePrices(SimulateReplayMessage replay, Order order) {
        String tariffPrice = "-";
        String fixyPrice = "-";
        // Prices appear only for status 1 or 3 with a positive price; otherwise both fields show
        // "-", for example for status 2 with price 30.
        if ((replay.status == 1 || replay.status == 3) && replay.price > 0) {
            // A price above the max estimated price is treated as not determinable, so both fields
            // show the to-determine text instead of a number.
            if (replay.price > App.getInstance().getMaxEstimatedPrice()) {
                tariffPrice = fixyPrice = getContext().getString(R.string.to_determine);
            } else {
                // The fixed-price field is built from the minimum multiplier as a single converted
                // price; the tariff field uses the maximum multiplier as a price range.
                fixyPrice = CurrencyUtils.formatPrice(GeoUtils.formatConvertedPrice(replay.price, replay.priceMultiplierMin));
                tariffPrice = CurrencyUtils.formatPrice(GeoUtils.formatPriceRange(replay.price, replay.priceMultiplierMax));
            }
        }

        fixyPriceText.setText(fixyPrice);
        tariffPriceText.setText(tariffPrice);
    }

    public void selectTariff(int tariff) {
        selectedTariff = tariff;
        // Any value other than 2 highlights the tariff button, for example 0, which is still
        // stored and reported as 0.
        if (tariff == 2) {
            fixyButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_second_pressed));
            tariffButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_transparent_dark));
        } else {
            fixyButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_transparent_dark));
            tariffButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.background_second_pressed));
        }
        if (listener != null) {
            listener.onTariffSelected(selectedTariff);
        }
    }

    public interface OnTariffSelectedListener {
        public void onTariffSelected(int tariff);
    }

    /**
     * Null until setListener is called; null is allowed and only skips the callback.
     */
    private OnTariffSelectedListener listener;

    public void setListener(OnTariffSelectedListener listener) {
        this.listener = listener;
    }
}
