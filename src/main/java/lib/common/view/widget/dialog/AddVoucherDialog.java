/*
 * Builds an AlertDialog whose body is two stacked text fields and reports button taps to a
 * Listener set later through setListener. The positive button trims both fields and reports at
 * most one of them. The scan button reports a scan request, and cancel only closes. Any tap made
 * before a listener is set is dropped, but the dialog still closes.
 */
package lib.common.view.widget.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quanenor.tma.lomzampt.R;

/**
 * Asks for a voucher account by its voucher ID or its card number, or offers to scan its QR code.
 * A card number, when typed, wins over the ID; with both empty nothing is reported.
 */
public class AddVoucherDialog extends AlertDialog {

    public interface Listener {
        void onVoucherIdEntered(String id);

        void onVoucherNumberEntered(String number);

        void onScanRequested();
    }

    private Listener listener;

    public AddVoucherDialog(Context context) {
        super(context);
        final EditText idEdit = new EditText(context);
        // Each field gets a fixed id, which view-state saving needs in order to keep the typed
        // text.
        idEdit.setId(android.R.id.text1);
        idEdit.setHint(R.string.add_voucher_id_hint);
        final EditText numberEdit = new EditText(context);
        numberEdit.setId(android.R.id.text2);
        numberEdit.setHint(R.string.add_voucher_card_number_hint);
        // The numeric input type brings up a number keyboard, but the value is still read as a
        // string, so leading zeros are kept.
        numberEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(idEdit);
        layout.addView(numberEdit);

        setTitle(R.string.add_voucher_title);
        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(R.string.add), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Trimming makes fields that hold only spaces count as empty. For example, a
                // number of "  " with an id of "AB1" reports the id.
                String id = idEdit.getText().toString().trim();
                String number = numberEdit.getText().toString().trim();
                // Both fields are read before the listener check; without a listener, the tap only
                // closes the dialog.
                if (listener == null) {
                    return;
                }
                if (!TextUtils.isEmpty(number)) {
                    listener.onVoucherNumberEntered(number);
                } else if (!TextUtils.isEmpty(id)) {
                    listener.onVoucherIdEntered(id);
                }
            }
        });
        setButton(BUTTON_NEUTRAL, context.getString(R.string.add_voucher_scan), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onScanRequested();
                }
            }
        });
        // The cast picks the OnClickListener overload of setButton over the Message one; a null
        // listener just closes the dialog.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.cancel), (DialogInterface.OnClickListener) null);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
