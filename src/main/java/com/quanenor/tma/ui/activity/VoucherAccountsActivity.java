/*
 * Lists the saved voucher accounts, checks each one against the server, and lets the user add an
 * account by ID, card number or QR scan, or delete one. onResume calls loadVoucherAccounts, which
 * runs LoadVouchersTask over App's saved items. Each item's verification group is stored in
 * accountGroups under the chosen entry, and items with a non-recoverable error are removed in the
 * background with operation 3. Adding goes through VoucherDetailTask, which checks the entry and
 * offers an add dialog, then AddRemoveVoucherTask updates App's saved items and reloads the list.
 * The tasks share one ProgressDialog, which onDestroy dismisses.
 */
package com.quanenor.tma.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import app.api.AlertHelper;
import app.api.ServerApi;
import lib.common.core.client.api.result.VoucherAccountResult;
import app.model.SavedItem;
import app.voucher.api.VoucherApiConnection;
import app.voucher.api.VoucherApiConnection.AccountVerification;
import app.voucher.api.VoucherApiConnection.VerificationsResult;
import app.ui.adapter.VoucherAccountAdapter;
import lib.common.view.widget.dialog.AddVoucherDialog;
import app.ui.dialog.MessageDialog;
import app.ui.dialog.ProgressDialog;
import app.ui.dialog.VoucherDetailsDialog;
import app.geo.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VoucherAccountsActivity extends Activity {
  /**
   * Maps each listed verification to the full group returned for its voucher, so the details
   * dialog can show every account in it; entries are added on each load and never cleared.
   */
  private HashMap<AccountVerification, ArrayList<AccountVerification>> accountGroups;
  private VoucherAccountAdapter voucherAccountsAdapter;
  private ListView listView;
  private View loadingView;
  private TextView emptyView;
  private Tracker tracker;
  private ProgressDialog progressDialog;
  private boolean cameraPermissionRequested;

  public VoucherAccountsActivity() {
    accountGroups = new HashMap<AccountVerification, ArrayList<AccountVerification>>();
  }

  private void lookupVoucherAccount(SavedItem request) {
    (new VoucherDetailTask(request)).execute();
  }

  /**
   * If the camera is already granted, the scanner opens at once; otherwise it opens from
   * onRequestPermissionsResult after a grant.
   */
  private void requestCameraPermission() {
    // check if all permissions are granted
    List<String> permissions = new ArrayList<>();
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      permissions.add(Manifest.permission.CAMERA);
    }

    if (!permissions.isEmpty()) {
      String[] params = permissions.toArray(new String[permissions.size()]);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // 124 is the request code matched in onRequestPermissionsResult below.
        requestPermissions(params, 124);
      }
    } else {
      openVoucherScanner();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 124:
        Map<String, Integer> perms = new HashMap<>();
        // Initial
        perms.put(Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        // Fill with results
        for (int i = 0; i < permissions.length; i++) {
          // An empty result array (the request was dismissed) leaves the pre-filled DENIED
          // value; a denial does nothing.
          perms.put(permissions[i], grantResults[i]);
        }
        // Check for granted
        boolean granted = perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        if (granted == true) {
          openVoucherScanner();
        }

        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  private void dismissProgress() {
    // Nulling the field after dismissing makes showProgress build a new dialog next time, and a
    // second call here does nothing.
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 1 is the scanner started by openVoucherScanner; the scanned value arrives as
    // the voucherId extra and is looked up as a voucher ID, just like a typed ID.
    if (requestCode == 1 && resultCode == RESULT_OK) {
      SavedItem request = new SavedItem();
      request.title = data.getStringExtra("voucherId");

      lookupVoucherAccount(request);
    }

  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (App.getInstance().isSensorOrientationEnabled()) {
      // Sensor rotation
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    if (App.getInstance().isHotelModeEnabled()) {
      // Fullscreen and keep the screen on
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
          | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    tracker = App.getInstance().getAnalyticsTracker();
    setContentView(R.layout.activity_voucher_accounts);

    // Tapping the top bar closes the screen.
    findViewById(R.id.top_bar_layout).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    ((Button) findViewById(R.id.add_voucher_account_btn)).
        setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The dialog opens only when checkNetworkOrAlert returns true. A typed ID fills title
            // and a card number fills subtitle, and VoucherDetailTask uses these to choose the
            // kind of lookup.
            if (NetworkUtils.checkNetworkOrAlert(VoucherAccountsActivity.this)) {
              AddVoucherDialog addVoucherDialog = new AddVoucherDialog(VoucherAccountsActivity.this);
              addVoucherDialog.setListener(new AddVoucherDialog.Listener() {
                @Override
                public void onVoucherIdEntered(String id) {
                  SavedItem request = new SavedItem();
                  request.title = id;

                  lookupVoucherAccount(request);
                }

                @Override
                public void onVoucherNumberEntered(String number) {
                  SavedItem request = new SavedItem();
                  request.subtitle = number;

                  lookupVoucherAccount(request);
                }

                @Override
                public void onScanRequested() {
                  // Before M the camera needs no runtime request, so the scanner opens directly.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestCameraPermission();
                  } else {
                    cameraPermissionRequested = false;
                    openVoucherScanner();
                  }
                }
              });
              addVoucherDialog.show();
            }
          }
        });

    findViewById(R.id.cashless_tips_tv).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String url = App.getInstance().getPrivacyPolicyUrl();
        if (!url.isEmpty()) {
          startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("http://service.example/instrukcje/platnosci-bezgotowkowe/")));
        }
      }
    });

    // The adapter starts empty and LoadVouchersTask fills it; limits and highlighting are turned
    // off for this list.
    voucherAccountsAdapter = new VoucherAccountAdapter(this, new ArrayList<AccountVerification>());
    voucherAccountsAdapter.setShowLimit(false);
    voucherAccountsAdapter.setHighlightEnabled(false);
    listView = (ListView) findViewById(R.id.voucher_accounts_lv);
    listView.setAdapter(voucherAccountsAdapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Captured for the delete callback; its qrCodeValue names the saved item to remove.
        final AccountVerification selected =
            voucherAccountsAdapter.getItem(position);

        VoucherDetailsDialog dialog = new VoucherDetailsDialog(VoucherAccountsActivity.this,
            voucherAccountsAdapter.getItem(position),
            accountGroups.get(voucherAccountsAdapter.getItem(
                position)));
        dialog.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            MessageDialog question = new MessageDialog(VoucherAccountsActivity.this,
                VoucherAccountsActivity.this.getString(
                    R.string.are_you_sure_to_delete_voucher_account), null);
            // Confirming runs operation 2, a removal that shows progress and reloads the list on
            // success; NO only closes the question.
            question.setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                SavedItem request = new SavedItem();
                request.title = selected.qrCodeValue;

                (new AddRemoveVoucherTask(2, request)).execute();
              }
            });
            question.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            });
            question.show();
          }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {

          }
        });
        dialog.show();
      }
    });

    loadingView = findViewById(R.id.loading_progress_bar);
    findViewById(R.id.loading_progress_iv).startAnimation(
        AnimationUtils.loadAnimation(this, R.anim.progress_rotation));
    emptyView = (TextView) findViewById(R.id.empty_voucher_accounts_tv);

    // All three views start hidden until onResume loads the accounts.
    listView.setVisibility(View.GONE);
    loadingView.setVisibility(View.GONE);
    emptyView.setVisibility(View.GONE);
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Dismissed here so the dialog does not outlive the activity's window.
    dismissProgress();
  }

  private void openVoucherScanner() {
    // Request code 1 is matched in onActivityResult.
    startActivityForResult(
        new Intent(this, VoucherScannerActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
        1);
  }

  private void loadVoucherAccounts() {
    // With no saved items, the list is cleared and the empty text is shown without any network
    // call.
    if (App.getInstance().getSavedItems() != null
        && !App.getInstance().getSavedItems().isEmpty()) {
      (new LoadVouchersTask()).execute();
    } else {
      voucherAccountsAdapter.clear();
      voucherAccountsAdapter.notifyDataSetChanged();

      listView.setVisibility(View.GONE);
      loadingView.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    tracker.setScreenName("VoucherAccountsActivity");
    tracker.send(new HitBuilders.ScreenViewBuilder().build());

    App.getInstance().ensureSession();

    loadVoucherAccounts();
  }

  private class LoadVouchersTask extends AsyncTask<Void, Void, ArrayList<AccountVerification>> {
    /**
     * A snapshot of App's saved items, taken on the main thread in onPreExecute and read in
     * doInBackground.
     */
    ArrayList<SavedItem> vouchers;

    @Override
    protected ArrayList<AccountVerification> doInBackground(Void... params) {
      // Returns null when there is nothing to check; onPostExecute then leaves the adapter
      // contents as they are.
      if (vouchers != null && !vouchers.isEmpty()) {
        VoucherApiConnection api = new VoucherApiConnection();
        ArrayList<AccountVerification> result = new ArrayList<AccountVerification>();

        // Each saved item is checked by its voucher ID (title) against App's corporate list; a
        // null result skips the item.
        for (SavedItem request : vouchers) {
          // check the account with the voucher ID
          VerificationsResult vr = api.verifyMultipleAccounts(App.getInstance().getCorporateList(),
              request.title, null);

          if (vr != null) {
            AccountVerification selected = null;
            // first try to find the first account where error is a recoverable one
            for (AccountVerification av : vr.verifications) {
              if (VoucherApiConnection.isRecoverableError(av.errorCode)) {
                selected = av;
                // When the overall result carries an error, the chosen entry is tagged with the
                // saved voucher ID so a later removal can find it.
                if (vr.errorCode != VoucherApiConnection.ERROR_NONE) {
                  // put the voucher ID in the verification item
                  selected.qrCodeValue = request.title;
                }
                break;
              }
            }

            // ..or take the last one with non-recoverable error
            if (selected == null) {
              // This loop leaves selected on the last entry; an empty list leaves it null and the
              // item is dropped.
              for (AccountVerification av : vr.verifications) {
                selected = av;
              }
            }

            if (selected != null) {
              // Keyed by the chosen entry object, so the item click handler can fetch the whole
              // group for it.
              accountGroups.put(selected, vr.verifications);
              result.add(selected);
            }
          }
        }

        return result;
      }

      return null;
    }

    @Override
    protected void onPostExecute(ArrayList<AccountVerification> accountVerifications) {
      super.onPostExecute(accountVerifications);

      // A null list (nothing saved) skips the rebuild, and the current adapter contents decide the
      // view below.
      if (accountVerifications != null) {
        voucherAccountsAdapter.clear();

        for (AccountVerification av : accountVerifications) {
          // Recoverable entries are shown. Every other entry starts a silent removal with
          // operation 3, which neither shows progress nor reloads the list.
          if (VoucherApiConnection.isRecoverableError(av.errorCode)) {
            // account may work fine
            voucherAccountsAdapter.add(av);
          } else {
            // this one does not work
            // so remove from saved addresses
            SavedItem request = new SavedItem();
            request.title = av.qrCodeValue;

            (new AddRemoveVoucherTask(3, request)).execute();
          }
        }
      }

      // Example: three saved items that all fail with non-recoverable errors leave the adapter
      // empty, so the failure toast and the empty text appear while three removals run.
      if (!voucherAccountsAdapter.isEmpty()) {
        voucherAccountsAdapter.notifyDataSetChanged();

        listView.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
      } else {
        App.getInstance().showToast(R.string.voucher_accounts_update_failed);

        listView.setVisibility(View.GONE);
        loadingView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      // Read on the main thread before the background work starts.
      vouchers = App.getInstance().getSavedItems();

      listView.setVisibility(View.GONE);
      loadingView.setVisibility(View.VISIBLE);
      emptyView.setVisibility(View.GONE);
    }
  }

  /**
   * Reuses the existing dialog while there is one and replaces its message on each call.
   */
  private void showProgress(int messageResId) {
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(VoucherAccountsActivity.this);
    }
    progressDialog.setMessage(getString(messageResId));
    progressDialog.show();
  }

  private class VoucherDetailTask extends AsyncTask<Void, Void, VerificationsResult> {
    SavedItem request;

    public VoucherDetailTask(SavedItem request) {
      this.request = request;
    }

    @Override
    protected VerificationsResult doInBackground(Void... params) {
      VoucherApiConnection api = new VoucherApiConnection();

      // A non-empty card number (subtitle) takes priority over the voucher ID (title).
      if (!TextUtils.isEmpty(request.subtitle)) {
        // verify the account with card number
        return api.verifyMultipleAccounts(App.getInstance().getCorporateList(),
            null, request.subtitle);
      } else {
        // check the account with the voucher ID
        return api.verifyMultipleAccounts(App.getInstance().getCorporateList(),
            request.title, null);
      }
    }

    @Override
    protected void onPostExecute(VerificationsResult verificationsResult) {
      super.onPostExecute(verificationsResult);

      dismissProgress();

      // Entries are only inspected when the overall code is ERROR_NONE. The error starts as
      // ERROR_NOT_FOUND; the first recoverable entry opens an add dialog and stops the loop,
      // otherwise the error ends as the last entry's code. Example: two non-recoverable entries
      // with codes A then B show B's message, and an empty list shows the not-found message.
      if (verificationsResult != null && verificationsResult.errorCode == VoucherApiConnection.ERROR_NONE) {
        int error = VoucherApiConnection.ERROR_NOT_FOUND;

        for (final AccountVerification av : verificationsResult.verifications) {
          if (VoucherApiConnection.isRecoverableError(av.errorCode)) {
            error = VoucherApiConnection.ERROR_NONE;

            VoucherDetailsDialog dialog = new VoucherDetailsDialog(VoucherAccountsActivity.this, av,
                verificationsResult.verifications);

            dialog.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                SavedItem request = new SavedItem();
                // The add request uses the entry's qrCodeValue as the voucher ID, not the text the
                // user typed.
                request.title = av.qrCodeValue;

                (new AddRemoveVoucherTask(1, request)).execute();
              }
            });
            dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {

              }
            });
            dialog.show();
            break;
          } else {
            error = av.errorCode;
          }
        }

        if (error != VoucherApiConnection.ERROR_NONE) {
          // failed
          MessageDialog md =
              new MessageDialog(VoucherAccountsActivity.this,
                  getString(VoucherApiConnection.getErrorMessageResId(error)), null);
          md.show();
          return;
        }
      } else {
        // A null result or an overall error gets one generic failure message.
        MessageDialog md =
            new MessageDialog(VoucherAccountsActivity.this,
                getString(R.string.failed_to_get_voucher_account_detials), null);
        md.show();
        return;
      }
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      showProgress(R.string.please_wait);
    }
  }

  /**
   * Operation 1 adds an account, 2 removes one with progress and a reload, and 3 removes one
   * silently for LoadVouchersTask.
   */
  private class AddRemoveVoucherTask extends AsyncTask<Void, Void, VoucherAccountResult> {
    private int operation;
    private SavedItem voucherRequest;

    public AddRemoveVoucherTask(int operation, SavedItem request) {
      this.operation = operation;
      voucherRequest = request;
    }

    @Override
    protected VoucherAccountResult doInBackground(Void... params) {
      // operation 3 removes without a progress dialog but is sent as a removal (2)
      return new ServerApi(App.getInstance().getCredentials(), App.getInstance()
          .getCorporateLicence()).addRemoveVoucherAccount(operation ==
          3 ? 2 :
          operation, voucherRequest);
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      if (operation != 3) {
        showProgress(R.string.please_wait);
      }
    }

    @Override
    protected void onPostExecute(VoucherAccountResult voucherAccountResult) {
      super.onPostExecute(voucherAccountResult);

      if (operation != 3) {
        dismissProgress();
      }

      // On success App's saved items are updated with the same request. Operation 3 does not
      // reload, because it is started from a load that is already finishing.
      if (voucherAccountResult != null && voucherAccountResult.isSuccess()) {
        if (operation == 1) {
          // account added
          App.getInstance().addSavedItem(voucherRequest);

          loadVoucherAccounts();
        } else {
          if (operation == 2) {
            // account removed
            App.getInstance().removeSavedItem(voucherRequest);

            loadVoucherAccounts();
          } else {
            if (operation == 3) {
              // account removed
              App.getInstance().removeSavedItem(voucherRequest);
            }
          }
        }
      } else {
        // Any failure, including a null result or a silent operation 3, shows an error dialog.
        Log.e("VoucherAccountsActivity", "AddRemoveVoucherAccount failed");

        AlertHelper.showResultError(VoucherAccountsActivity.this, voucherAccountResult, null);
      }
    }
  }
}
