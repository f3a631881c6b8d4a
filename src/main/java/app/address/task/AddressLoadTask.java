/*
 * Makes one account lookup per corporate id, in list order, on a background thread. The results
 * are merged into saved items with no duplicate codes.
 */
package app.address.task;

import android.os.AsyncTask;

import app.model.SavedItem;
import app.voucher.api.VoucherApiConnection;

import java.util.ArrayList;

/**
 * Loads the codes of accounts found for a phone number and a list of corporate ids, off the main
 * thread, and hands them to the callback on the main thread.
 */
public class AddressLoadTask extends AsyncTask<Void, Void, ArrayList<SavedItem>> {
    public interface Callback {
        void onAddressesLoaded(ArrayList<SavedItem> addressList);
    }

    private String phone;
    private ArrayList<Integer> corporateIds;
    private Callback listener;

    public AddressLoadTask(String phone, ArrayList<Integer> corporateIds, Callback listener) {
        this.phone = phone;
        this.corporateIds = corporateIds;
        this.listener = listener;
    }

    @Override
    protected ArrayList<SavedItem> doInBackground(Void... params) {
        ArrayList<SavedItem> result = new ArrayList<>();
        // Holds every code already added, so each code yields a single item across all corporate
        // ids. The contains check scans this list linearly.
        ArrayList<String> codes = new ArrayList<>();
        VoucherApiConnection connection = new VoucherApiConnection();

        // corporateIds must not be null. An empty list returns an empty result without any network
        // call.
        for (Integer corporateId : corporateIds) {
            VoucherApiConnection.AccountLookupResult lookupResult = connection.getAccountsByPhone(phone,
                    Integer.toString(corporateId));

            if (lookupResult == null) {
                continue;
            }

            for (VoucherApiConnection.AccountVerification account : lookupResult.accounts) {
                // Only accounts whose error code is -1 are kept, and a code seen earlier is
                // skipped. Example: ids 1 and 2 both returning code A with error -1 give one item,
                // A, taken from id 1.
                if (account.errorCode != -1 || codes.contains(account.qrCodeValue)) {
                    continue;
                }

                codes.add(account.qrCodeValue);

                // Only the title is set on the new item; its other fields keep their defaults.
                SavedItem saved = new SavedItem();
                saved.title = account.qrCodeValue;
                result.add(saved);
            }
        }

        return result;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(ArrayList<SavedItem> result) {
        if (listener != null) {
            listener.onAddressesLoaded(result);
        }
    }
}
