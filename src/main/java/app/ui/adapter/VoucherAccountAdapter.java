/*
 * Shows voucher accounts as rows with the company name, QR code value, job name and, optionally, a
 * spending limit. Two switches set through setters affect every later bind: showLimit hides or
 * shows the limit text, and highlightEnabled lets accounts whose error code is not ERROR_NONE be
 * drawn in the secondary color. formatLimit turns the acceptable amount into display text and
 * shows zero for any account with an error.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.geo.currency.CurrencyUtils;
import app.voucher.api.VoucherApiConnection;
import app.voucher.api.VoucherApiConnection.AccountVerification;
import com.quanenor.tma.lomzampt.R;

import java.util.List;

public class VoucherAccountAdapter extends ArrayAdapter<AccountVerification> {
    /**
     * Both flags default to true; a change reaches rows only when they are next bound, for example
     * after notifyDataSetChanged.
     */
    protected boolean highlightEnabled = true;
    protected boolean showLimit = true;

    public VoucherAccountAdapter(Context context, List<AccountVerification> objects) {
        super(context, R.layout.adapter_voucher_account, objects);
    }

    /**
     * The job, name and QR code helpers pass the account's fields through unchanged.
     */
    private String getJobTitle(final AccountVerification account) {
        return account.jobName;
    }

    private String formatLimit(final AccountVerification account) {
        double amount = 0.0;
        // an error code of -1 means the account is usable
        if (account.errorCode == VoucherApiConnection.ERROR_NONE) {
            amount = account.acceptableAmount;
        }

        // Amount 0, and amounts from 10 up to but not including 500, get no decimals, for example
        // 120.75 through formatAmountWithDecimals with 0 decimals. Amounts above 0 and below 10,
        // such as 7.5, go through formatPrice. Every other amount, 500 and above included, becomes
        // the fixed text "500+" through formatPrice.
        if (amount == 0.0 || (amount >= 10.0 && amount < 500.0)) {
            return CurrencyUtils.formatAmountWithDecimals(amount, 0);
        } else if (amount > 0.0 && amount < 10.0) {
            return CurrencyUtils.formatPrice(amount);
        } else {
            return CurrencyUtils.formatPrice("500+");
        }
    }

    private String getAccountName(final AccountVerification account) {
        return account.companyName;
    }

    private String getQrCode(final AccountVerification account) {
        return account.qrCodeValue;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    public void setShowLimit(boolean enabled) {
        showLimit = enabled;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VoucherAccountViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_voucher_account, parent, false);

            holder = new VoucherAccountViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.name_tv);
            holder.limitText = (TextView) convertView.findViewById(R.id.limit_tv);
            holder.qrCodeText = (TextView) convertView.findViewById(R.id.qr_code_tv);
            holder.jobText = (TextView) convertView.findViewById(R.id.job_tv);

            convertView.setTag(holder);
        } else {
            holder = (VoucherAccountViewHolder) convertView.getTag();
        }

        holder.nameText.setText(getAccountName(getItem(position)));
        holder.qrCodeText.setText(getQrCode(getItem(position)));
        holder.jobText.setText(getJobTitle(getItem(position)));

        // Visibility is set on both paths, so a recycled row never keeps the previous row's limit
        // visibility.
        if (showLimit) {
            holder.limitText.setText(formatLimit(getItem(position)));
            holder.limitText.setVisibility(View.VISIBLE);
        } else {
            holder.limitText.setVisibility(View.GONE);
        }

        // Unusable accounts are dimmed; a recycled row gets the main color back for usable ones.
        if (highlightEnabled && getItem(position).errorCode != VoucherApiConnection.ERROR_NONE) {
            holder.nameText.setTextColor(getContext().getResources().getColor(R.color.text_main_secondary));
            holder.limitText.setTextColor(getContext().getResources().getColor(R.color.text_main_secondary));
        } else {
            holder.nameText.setTextColor(getContext().getResources().getColor(R.color.text_main));
            holder.limitText.setTextColor(getContext().getResources().getColor(R.color.text_main));
        }

        return convertView;
    }

    static class VoucherAccountViewHolder {
        TextView nameText;
        TextView limitText;
        TextView qrCodeText;
        TextView jobText;
    }
}
