/*
 * Verifies each pinned saved item on a background thread and delivers the count to the callback on
 * the main thread. The saved-item list is read in onPreExecute, before doInBackground uses it, and
 * onPostExecute receives the value that doInBackground returns.
 */
package app.address.task;

import android.os.AsyncTask;

import com.quanenor.tma.application.App;

import app.model.SavedItem;
import app.voucher.api.VoucherApiConnection;

import java.util.ArrayList;

/**
 * Counts pinned saved items for which at least one verification reports a recoverable error.
 */
public class AddressCountTask extends AsyncTask<Void, Void, Integer> {
    public interface CountCallback {
        void onCounted(Integer count);
    }

    private CountCallback listener;

    private ArrayList<SavedItem> savedItems;

    public AddressCountTask(CountCallback listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Read on the main thread before the background work starts, so the loop in doInBackground
        // works on the list reference taken here.
        savedItems = App.getInstance().getSavedItems();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Integer count = 0;

        // A null or empty list yields 0 without opening a connection.
        if (savedItems == null || savedItems.isEmpty()) {
            return count;
        }

        VoucherApiConnection connection = new VoucherApiConnection();

        for (SavedItem saved : savedItems) {
            // Unpinned items are never verified.
            if (!saved.pinned) {
                continue;
            }

            // One network call per pinned item, each checking the item's title against the whole
            // corporate list. A null result skips the item without counting it.
            VoucherApiConnection.VerificationsResult result = connection.verifyMultipleAccounts(App.getInstance().getCorporateList(), saved.title, null);

            if (result == null) {
                continue;
            }

            for (VoucherApiConnection.AccountVerification verification : result.verifications) {
                // The break makes each item count at most once, however many of its
                // verifications match.
                if (VoucherApiConnection.isRecoverableError(verification.errorCode)) {
                    count++;
                    break;
                }
            }
        }

        return count;
    }

    @Override
    protected void onPostExecute(Integer count) {
        // Runs on the main thread; with a null listener the count is discarded.
        if (listener != null) {
            listener.onCounted(count);
        }
    }
}
