/*
 * Walks the user through a chain of yes/no dialogs before an order is submitted through the
 * hosting MainAdvancedActivity. show starts with a prompt about orders already in progress. Next
 * comes a price-accuracy warning, then a confirmation whose text follows the activity's price
 * type. Each step calls the next only on YES, and only the final YES calls submitOrder. A step
 * whose condition doesn't apply passes straight to the next one.
 */
package app.geo;

import android.content.DialogInterface;
import android.content.Intent;

import app.ui.dialog.MessageDialog;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;
import com.quanenor.tma.ui.activity.CurrentOrdersActivity;
import com.quanenor.tma.ui.activity.MainAdvancedActivity;

public class OrderDialogs {

    /**
     * Host activity that supplies strings, order state and submission; show does nothing while it
     * is null.
     */
    private MainAdvancedActivity activity = null;

    public OrderDialogs(MainAdvancedActivity activity) {
        this.activity = activity;
    }

    private void showActiveOrdersPrompt() {
        if (App.getInstance().countOrdersInProgress() > 0) {

            MessageDialog dialog = new MessageDialog(
                    activity,
                    activity.getString(R.string.active_orders_info),
                    null);

            dialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showPriceWarning();
                }
            });

            // NO stops this order and instead asks whether to open the list of current orders.
            dialog.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    MessageDialog secondDialog = new MessageDialog(
                            activity,
                            activity.getString(R.string.active_orders_show_question),
                            null);
                    secondDialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // CLEAR_TOP closes activities above an existing CurrentOrdersActivity
                            // in the task rather than stacking another copy on top.
                            activity.startActivity(new Intent(activity, CurrentOrdersActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        }
                    });
                    // Declining here ends the flow with nothing submitted.
                    secondDialog.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    secondDialog.show();
                }
            });
            dialog.show();
        } else {
            showPriceWarning();
        }
    }

    private void showPriceWarning() {
        // The accuracy warning shows only when the price is guaranteed for accurate addresses, not
        // always, and an address is missing.
        if (App.getInstance().isPriceGuaranteedAlways() || !App.getInstance().isPriceGuaranteedWhenAddressesAccurate() || activity.hasBothAddresses()) {
            // Example: a price guaranteed only for accurate addresses, with both addresses set,
            // skips the warning and goes straight to confirmation.
            showOrderConfirmation();
        } else {
            MessageDialog dialog = new MessageDialog(
                    activity,
                    activity.getString(R.string.check_price_guaranteed_when_addresses_are_accurate),
                    null);

            dialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showOrderConfirmation();
                }
            });

            // NO abandons the order; no later dialog is shown.
            dialog.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show();
        }
    }

    private void showOrderConfirmation() {
        // Default text for any price type other than 2 or 3.
        String dialogMsg = activity.getString(R.string.new_order_acceptance);
        // Price type 2 is estimated, 3 is guaranteed
        if (activity.getPriceType() == 2) {
            dialogMsg = activity.getString(R.string.new_order_acceptance_estimated);
        } else if (activity.getPriceType() == 3) {
            dialogMsg = activity.getString(R.string.new_order_acceptance_guaranted);
        }

        MessageDialog dialog = new MessageDialog(
                activity,
                activity.getString(R.string.order),
                dialogMsg);

        dialog.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The only path in this chain that submits an order.
                activity.submitOrder();
            }
        });

        // Cancel closes the dialog without submitting.
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.show();
    }

    public void show() {
        // Without a host no dialog can be built, so the call is ignored.
        if (activity != null) {
            showActiveOrdersPrompt();
        }
    }
}
