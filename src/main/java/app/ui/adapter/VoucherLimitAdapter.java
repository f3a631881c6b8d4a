/*
 * Lists voucher accounts by city, each row pairing a city name with the account's spending limit.
 * The city comes from the app's corporate-name lookup by the account's corporateId. The limit
 * follows the same zero-on-error and range rules as VoucherAccountAdapter.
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
import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import java.util.List;

public class VoucherLimitAdapter extends ArrayAdapter<AccountVerification> {
    public VoucherLimitAdapter(Context context, List<AccountVerification> objects) {
        super(context, R.layout.adapter_voucher_account_limit, objects);
    }

    /**
     * When the lookup returns null for the corporateId, the localized unknown-city string is shown
     * instead.
     */
    private String getCityName(final AccountVerification account) {
        String name = App.getInstance().getCorporateNameById(account.corporateId);
        if (name == null) return getContext().getString(R.string.city_unknown);
        return name;
    }

    private String formatLimit(final AccountVerification account) {
        double amount = 0.0;
        // an error code of -1 means the account is usable
        if (account.errorCode == VoucherApiConnection.ERROR_NONE) {
            amount = account.acceptableAmount;
        }

        // For example, an account with an error shows 0 with no decimals; 45.2 goes through
        // formatAmountWithDecimals with 0 decimals, 3.5 through formatPrice, and 750 becomes
        // "500+".
        if (amount == 0.0 || (amount >= 10.0 && amount < 500.0)) {
            return CurrencyUtils.formatAmountWithDecimals(amount, 0);
        } else if (amount > 0.0 && amount < 10.0) {
            return CurrencyUtils.formatPrice(amount);
        } else {
            return CurrencyUtils.formatPrice("500+");
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        VoucherLimitViewHolder holder;

        // Rows are recycled through a holder kept in the view's tag, so the two TextViews are
        // looked up only on first inflation.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_voucher_account_limit, parent, false);

            holder = new VoucherLimitViewHolder();
            holder.cityText = (TextView) convertView.findViewById(R.id.city_name_tv);
            holder.limitText = (TextView) convertView.findViewById(R.id.limit_tv);

            convertView.setTag(holder);
        } else {
            holder = (VoucherLimitViewHolder) convertView.getTag();
        }

        holder.cityText.setText(getCityName(getItem(position)));
        holder.limitText.setText(formatLimit(getItem(position)));

        return convertView;
    }

    static class VoucherLimitViewHolder {
        TextView cityText;
        TextView limitText;
    }
}
