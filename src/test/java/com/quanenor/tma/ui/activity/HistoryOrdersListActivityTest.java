/*
 * Tests the order history screen for a signed-in user with orders seeded in the local company
 * server. By default only the two recent orders appear, newest first, with state label, pickup
 * address, options text and pickup time. Moving the from-date a year back through the picker and
 * the filter button brings in the third order. The request sent then must start at midnight of the
 * picked day. With no orders at all, the empty text replaces the list.
 */
package com.quanenor.tma.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.tma.lomzampt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import stubs.backend.BackendServer;
import stubs.company.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class HistoryOrdersListActivityTest {

    /**
     * Reads the text of one view inside a row built by the adapter.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsThisMonthsOrdersNewestFirstAndTheFilterWidensTheRange() throws Exception {
        BackendServer.startDefault().addUser("48500800004", "4004");
        ScreenSupport.signIn("48500800004", "4004");
        CompanyServer company = CompanyServer.startDefault();
        // The order done gets a pickup address, a start one minute ago and the options "1 4 ",
        // expected to show as two preference names joined by a comma.
        long done = company.seedOrder("48500800004", 52.2231, 21.0137, 6);
        Map<String, Object> order = company.order(done);
        order.put("fromStreet", "Marszalkowska");
        order.put("fromHouse", "10");
        order.put("fromCity", "Warszawa");
        order.put("start", new Date(System.currentTimeMillis() - 60000));
        order.put("options", "1 4 ");
        // Seeded with no start set; the test expects it in row 0, above done.
        company.seedOrder("48500800004", 52.2287, 21.0031, 9);
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // Starts exactly a year back, outside the default range, so it appears only after the
        // filter is widened.
        company.order(company.seedOrder("48500800004", 52.2287, 21.0031, 6)).put("start", lastYear.getTime());

        HistoryOrdersListActivity activity = Robolectric.buildActivity(HistoryOrdersListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.history_orders_lv);
        ScreenSupport.await(() -> list.getAdapter().getCount() == 2);
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals(activity.getString(R.string.current_order_state_resignation), text(newest, R.id.adapter_history_order_state_tv));
        View older = list.getAdapter().getView(1, null, list);
        assertEquals(activity.getString(R.string.current_order_state_closed), text(older, R.id.adapter_history_order_state_tv));
        assertEquals("Marszalkowska 10, Warszawa", text(older, R.id.adapter_history_order_address_from_tv));
        assertEquals("Estate car, Card payment in the taxi", text(older, R.id.adapter_history_order_preferences_tv));
        // The pickup column shows the start time formatted by DateHelper as yyyy-MM-dd HH:mm:ss.
        assertEquals(app.geo.DateHelper.formatDate((Date) order.get("start"), "yyyy-MM-dd HH:mm:ss"),
                text(older, R.id.adapter_history_order_pickup_tv));

        activity.findViewById(R.id.from_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(lastYear.get(Calendar.YEAR), lastYear.get(Calendar.MONTH), lastYear.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the date-set callback run before the filter is pressed, so the request uses
        // the picked day.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.filter_btn).performClick();
        ScreenSupport.await(() -> list.getAdapter().getCount() == 3);
        Calendar from = Calendar.getInstance();
        // Reads the from value of the latest type 25 request the server received, which follows
        // the filter press.
        from.setTime((Date) company.lastReceived(25).body.get("from"));
        assertEquals(lastYear.get(Calendar.DAY_OF_YEAR), from.get(Calendar.DAY_OF_YEAR));
        // Same day as picked, at hour 0: the range starts at the beginning of that day, not at the
        // current time.
        assertEquals(0, from.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void noOrdersShowTheEmptyText() throws Exception {
        BackendServer.startDefault().addUser("48500800005", "4005");
        ScreenSupport.signIn("48500800005", "4005");
        HistoryOrdersListActivity activity = Robolectric.buildActivity(HistoryOrdersListActivity.class).setup().get();
        View empty = activity.findViewById(R.id.empty_history_orders_tv);
        // The load finishes in the background, so the test waits for the empty text to show; the
        // list itself is then expected to be GONE.
        ScreenSupport.await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.history_orders_lv).getVisibility());
    }
}
