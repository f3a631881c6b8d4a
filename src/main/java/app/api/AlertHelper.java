package app.api;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.quanenor.tma.lomzampt.R;

import app.core.data.remote.api.result.ApiResult;
import app.ui.dialog.MessageDialog;

/**
 * Shows the outcome of failed server calls; the listener runs when the user presses OK.
 */
public class AlertHelper {

    /**
     * A null result means the server was not reached and gives the generic connection error.
     */
    public static void showResultError(Context context, ApiResult result, DialogInterface.OnClickListener listener) {
        // For a reply without a message, getMessage falls back to the server-error text with the
        // code.
        show(context, result == null ? context.getString(R.string.connection_error) : result.getMessage(context), listener);
    }

    /**
     * A null message gives the generic no-network text.
     */
    public static void showNoNetworkDialog(Activity activity, String message, DialogInterface.OnClickListener listener) {
        show(activity, message == null ? activity.getString(R.string.no_network_connection) : message, listener);
    }

    /**
     * Not cancelable, so back presses and outside taps do not dismiss it and the flow continues
     * from OK.
     */
    private static void show(Context context, String text, DialogInterface.OnClickListener listener) {
        MessageDialog dialog = new MessageDialog(context, text, null);
        dialog.setPositiveButton(R.string.ok, listener);
        dialog.setCancelable(false);
        dialog.show();
    }
}
