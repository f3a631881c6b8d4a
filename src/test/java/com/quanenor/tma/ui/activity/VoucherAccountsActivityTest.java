/*
 * Tests the voucher accounts screen. Saved voucher ids the voucher service rejects are dropped on
 * load, and new vouchers are added by id, by card number or by a scanned code. A saved one can be
 * deleted from its details. Each addition goes through the add dialog and then a
 * VoucherDetailsDialog whose right button saves and left button closes. The list and the backend's
 * saved items are checked after each step. Waits use the payments helper's longer await.
 */
package com.quanenor.tma.ui.activity;

import static com.quanenor.tma.ui.activity.PaymentsTestSupport.await;
import static com.quanenor.tma.ui.activity.PaymentsTestSupport.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.ui.dialog.VoucherDetailsDialog;
import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class VoucherAccountsActivityTest {

    /**
     * Two overloads read a text view from a dialog or from a list row.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String savedItems(String phone) {
        // Returns the backend user's saved items as JSON text, so "[]" means none are left.
        return BackendServer.startDefault().user(phone).getAsJsonArray("savedItems").toString();
    }

    /** Opens the add dialog and types the voucher id (field 1) or card number (field 2), or scans. */
    private static void add(VoucherAccountsActivity activity, int field, String value, int button) {
        activity.findViewById(R.id.add_voucher_account_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null value leaves the fields untouched; this is used when the dialog's scan button is
        // pressed.
        if (value != null) {
            ((EditText) dialog.findViewById(field)).setText(value);
        }
        dialog.getButton(button).performClick();
        // Idling lets the lookup for the entered value start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static VoucherDetailsDialog details() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() instanceof VoucherDetailsDialog);
        return (VoucherDetailsDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void unusableVouchersAreDroppedAndOneIsAddedByIdAfterSeeingItsDetails() throws Exception {
        // a blocked voucher and one the service doesn't know
        logIn("48503000001", "3000400050006001", "3000400050009999");
        VoucherAccountsActivity activity = Robolectric.buildActivity(VoucherAccountsActivity.class).setup().get();
        // Both the blocked and the unknown id are dropped from the app's list and from the backend
        // record.
        await(() -> App.getInstance().getSavedItems().isEmpty() && savedItems("48503000001").equals("[]"));
        assertTrue(activity.findViewById(R.id.empty_voucher_accounts_tv).isShown());

        add(activity, android.R.id.text1, "3000400050006000", AlertDialog.BUTTON_POSITIVE);
        VoucherDetailsDialog dialog = details();
        assertEquals("Fabrikam", text(dialog, R.id.voucher_details_dialog_company_tv));
        assertEquals("Drivers", text(dialog, R.id.voucher_details_dialog_job_name_tv));
        assertEquals("3000-4000-5000-6000", text(dialog, R.id.qr_code_tv));
        ListView limits = dialog.findViewById(R.id.voucher_details_dialog_limits_lv);
        // The voucher has limits in two cities, and row 1 names the second.
        assertEquals(2, limits.getCount());
        assertEquals("Quanenor Taxi Krakow", text(limits.getAdapter().getView(1, null, limits), R.id.city_name_tv));
        // The QR image is drawn after the dialog opens, so its drawable is awaited.
        await(() -> ((ImageView) dialog.findViewById(R.id.imageView)).getDrawable() != null);

        // The right button saves the voucher: the list gains one row and the backend record holds
        // its id.
        dialog.findViewById(R.id.right_bottom_btn).performClick();
        ListView list = activity.findViewById(R.id.voucher_accounts_lv);
        await(() -> list.getCount() == 1);
        assertEquals("Fabrikam", text(list.getAdapter().getView(0, null, list), R.id.name_tv));
        assertTrue(savedItems("48503000001").contains("3000400050006000"));
    }

    @Test
    public void unknownVoucherCardNumberScanAndDelete() throws Exception {
        logIn("48503000002");
        VoucherAccountsActivity activity = Robolectric.buildActivity(VoucherAccountsActivity.class).setup().get();
        add(activity, android.R.id.text1, "3000400050009999", AlertDialog.BUTTON_POSITIVE);
        // An unknown id brings a message dialog instead of the details, so the wait is for its
        // text view.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_text_tv) != null);
        assertEquals(activity.getString(R.string.voucher_error_not_found), text(ShadowDialog.getLatestDialog(), R.id.message_dialog_text_tv));

        // The second field takes a card number, spaces included.
        add(activity, android.R.id.text2, "5100 2222 3333 4444", AlertDialog.BUTTON_POSITIVE);
        details().findViewById(R.id.right_bottom_btn).performClick();
        ListView list = activity.findViewById(R.id.voucher_accounts_lv);
        await(() -> list.getCount() == 1);

        // scanning asks for the camera first, then takes the code the scanner read
        add(activity, 0, null, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // a dismissed request grants nothing: the scanner stays closed
        activity.onRequestPermissionsResult(124, new String[0], new int[0]);
        // The next activity started for a result is still a permission request, not the scanner.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
        activity.onRequestPermissionsResult(124, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Once the camera is granted, the scanner is started for a result, and its reply carrying
        // "voucherId" is fed back.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(VoucherScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("voucherId", "1000200030004001"));
        // The scanned id opens its details, and the left button closes them without saving.
        assertEquals("Support", text(details(), R.id.voucher_details_dialog_job_name_tv));
        details().findViewById(R.id.left_bottom_btn).performClick();

        // delete the saved one from its details
        list.performItemClick(null, 0, 0);
        details().findViewById(R.id.right_bottom_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.right_bottom_btn).performClick();
        // The deletion ends with an empty backend record and the empty-list text shown.
        await(() -> savedItems("48503000002").equals("[]") && activity.findViewById(R.id.empty_voucher_accounts_tv).isShown());
    }
}
