/*
 * Tests the bill list screen against local backend and company servers. Bills are seeded with
 * dates relative to today. At first only the bill from today is shown; widening the from-date
 * through the picker and the filter button shows all of them, newest first. A tap opens a details
 * dialog, and destroying the screen while a load is held closes its progress dialog. A second test
 * round-trips a bill through a Parcel.
 */
package com.quanenor.tma.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.tma.lomzampt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.protocol.model.BillDetails;
import app.ui.dialog.ProgressDialog;
import stubs.backend.BackendServer;
import stubs.company.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class BillDetailsListActivityTest {

    /**
     * Formats the day that many days before today as yyyy-MM-dd; the same string is used for
     * seeding and for the expected dialog text, so both sides match.
     */
    private static String daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -days);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    /**
     * Seeds a bill for the fixed user with pickup date equal to created and a fixed hash and
     * currency. The server returned by startDefault is used to seed, so repeated calls are
     * expected to reach the same running server.
     */
    private static void seedBill(String number, String created, double price) {
        CompanyServer.startDefault().seedBill("48500800006", "{\"type\":1,\"billNumber\":\"" + number + "\",\"created\":\"" + created
                + "\",\"pickupDate\":\"" + created + "\",\"price\":" + price + ",\"hash\":\"h\",\"currency\":\"PLN\"}");
    }

    /**
     * Builds a fresh row view from the adapter instead of reading laid-out children, so it works
     * whether or not the list has drawn.
     */
    private static String number(ListView list, int row) {
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(R.id.adapter_bill_details_bill_number_tv)).getText().toString();
    }

    @Test
    public void showsThisMonthsBillsTheFilterReloadsNewestFirstAndATapShowsTheBill() throws Exception {
        BackendServer.startDefault().addUser("48500800006", "4006");
        ScreenSupport.signIn("48500800006", "4006");
        // Seeded out of date order, so the order on screen comes from the screen's sorting, not
        // from seeding.
        seedBill("FV/OLD", daysAgo(40), 31.2);
        seedBill("FV/NOW", daysAgo(0), 40);
        seedBill("FV/MID", daysAgo(35), 18.5);

        BillDetailsListActivity activity = Robolectric.buildActivity(BillDetailsListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.bills_lv);
        // Only FV/NOW (0 days ago) is in the default range; 35 and 40 days ago can never fall in
        // the current month.
        ScreenSupport.await(() -> list.getAdapter().getCount() == 1);
        assertEquals("FV/NOW", number(list, 0));

        activity.findViewById(R.id.from_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar from = Calendar.getInstance();
        // 45 days back covers all three bills, including the oldest at 40 days.
        from.add(Calendar.DAY_OF_YEAR, -45);
        picker.updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date-set callback run before the filter is pressed, so the filter uses
        // the new from-date.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.filter_btn).performClick();
        ScreenSupport.await(() -> list.getAdapter().getCount() == 3);
        assertEquals("FV/NOW", number(list, 0));
        assertEquals("FV/MID", number(list, 1));
        assertEquals("FV/OLD", number(list, 2));

        list.performItemClick(null, 1, 1);
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        // The price 18.5 is expected with two decimals and the currency in lower case: "18.50
        // pln".
        assertEquals(activity.getString(R.string.bill_details_message, "FV/MID", daysAgo(35), "18.50 pln"),
                shadowOf(details).getMessage().toString());

        // leaving while the bills load (the company answers nothing while the test holds it)
        // closes the progress dialog with the screen
        synchronized (CompanyServer.startDefault()) {
            // While this thread holds the server's monitor the server does not answer, so the load
            // stays pending and its progress dialog stays up through pause, stop and destroy. The
            // lock is released only after the check.
            ActivityController<BillDetailsListActivity> leaving = Robolectric.buildActivity(BillDetailsListActivity.class).setup();
            ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
            leaving.pause().stop().destroy();
            assertFalse(progress.isShowing());
        }
    }

    @Test
    public void aParcelledBillKeepsItsCreationDate() {
        // The bill is built from JSON plus a label. The parcel must be rewound to position 0
        // before CREATOR reads it back.
        BillDetails bill = new BillDetails("{\"type\":1,\"billNumber\":\"FV/1\",\"created\":\"2024-05-01\"}", "Taxi");
        Parcel parcel = Parcel.obtain();
        bill.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(bill.created, BillDetails.CREATOR.createFromParcel(parcel).created);
    }
}
