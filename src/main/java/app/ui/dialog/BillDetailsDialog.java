package app.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.geo.DateHelper;
import app.geo.currency.CurrencyUtils;
import app.protocol.model.BillDetails;

import com.quanenor.tma.lomzampt.R;

/**
 * Shows one bill: its number, the day it was made out and its amount in its own currency.
 */
public class BillDetailsDialog extends AlertDialog {

    public BillDetailsDialog(Context context, BillDetails bill) {
        super(context);
        setTitle(R.string.bill_details_title);
        // The day is always written year-month-day whatever the locale, and the amount is
        // formatted with the bill's own currency.
        setMessage(context.getString(R.string.bill_details_message, bill.billNumber,
                DateHelper.formatDate(bill.created, "yyyy-MM-dd"), CurrencyUtils.formatPrice(bill.price, bill.currency)));
        // With a null listener the button only closes the dialog.
        setButton(BUTTON_POSITIVE, context.getString(R.string.OK), (DialogInterface.OnClickListener) null);
    }
}
