/*
 * Keeps the last StatusCode in a field, so setStatus may be called before the dialog is created;
 * onCreate finds the views and replays it. setStatus looks up the text through a
 * CurrentOrderAdapter holding no orders and decides whether the watch and cancel buttons show. The
 * list and watch buttons dismiss and then call their DialogInterface listeners with
 * BUTTON_POSITIVE and BUTTON_NEUTRAL; cancel keeps the dialog open.
 */
package app.taxi.mobile.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import app.protocol.model.Order;
import app.protocol.model.StatusCode;
import app.ui.adapter.CurrentOrderAdapter;

import java.util.ArrayList;

/**
 * Follows a just placed order: shows its status with the texts of the orders list and offers the
 * orders list, the map (like the list's map button: taxi on its way, mode 2) and, while the order
 * is still open, its cancellation.
 */
public class OrderStatusDialog extends FormDialog {

    public interface OnCancelListener {
        void onCancel();
    }

    /**
     * Code 3 until a caller sets one; with it, cancel shows (3 <= 4) and watch stays hidden.
     */
    private StatusCode status = new StatusCode(3);

    private DialogInterface.OnClickListener ordersListListener = null;
    private DialogInterface.OnClickListener watchListener = null;
    private OnCancelListener cancelListener = null;

    /**
     * This and the views below stay null until onCreate runs.
     */
    private CurrentOrderAdapter stateTexts;
    private TextView statusView;
    private View watchButton;
    private View cancelButton;

    public OrderStatusDialog(Context context) {
        super(context);
    }

    public void setOnOrdersListListener(DialogInterface.OnClickListener listener) {
        ordersListListener = listener;
    }

    public void setOnWatchListener(DialogInterface.OnClickListener listener) {
        watchListener = listener;
    }

    public void setOnCancelListener(OnCancelListener listener) {
        cancelListener = listener;
    }

    public void setStatus(StatusCode status) {
        this.status = status;
        // Before onCreate only the field is stored; onCreate applies it.
        if (statusView == null) {
            return;
        }
        statusView.setText(stateTexts.getStateText(status.code));
        // Both conditions are needed, e.g. code 4 in mode 1 hides the button.
        boolean watchable = (status.code == 4 || status.code == 12) && App.getInstance().getMode() == 2;
        watchButton.setVisibility(watchable ? View.VISIBLE : View.GONE);
        // Open means any code up to 4, or 11, 12 or 16, e.g. code 5 hides cancel and 16 shows it.
        boolean open = status.code <= 4 || status.code == 11 || status.code == 12 || status.code == 16;
        cancelButton.setVisibility(open ? View.VISIBLE : View.GONE);
        // Re-enabled on every update, so after a cancel click the next status brings the button
        // back whenever the order is still open.
        cancelButton.setEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDialogLayout(R.layout.dialog_order_status);

        // Built with no orders; it serves only to look up state texts.
        stateTexts = new CurrentOrderAdapter(getContext(), null, new ArrayList<Order>());
        statusView = (TextView) findViewById(R.id.order_status_tv);
        watchButton = findViewById(R.id.order_status_watch_btn);
        cancelButton = findViewById(R.id.order_status_cancel_btn);

        findViewById(R.id.order_status_list_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (ordersListListener != null) {
                    ordersListListener.onClick(OrderStatusDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        watchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (watchListener != null) {
                    watchListener.onClick(OrderStatusDialog.this, DialogInterface.BUTTON_NEUTRAL);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays to show the status the cancellation leads to.
                cancelButton.setEnabled(false);
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
            }
        });
        // Replays whatever status was set before creation, or the default.
        setStatus(status);
    }
}
