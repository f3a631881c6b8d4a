/*
 * Tests the current-orders screen: listing order, row actions and status polling. Orders are
 * seeded in the local company server with addresses, an end time and an optional taxi, then tied
 * to the user through the backend's orderKeys. The first test runs in mode 2 with two corporates;
 * the second runs in mode 1 with one corporate and pauses the screen's worker looper to count
 * status requests per 3 s tick.
 */
package com.quanenor.tma.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Date;
import java.util.Map;

import app.model.Address2;
import app.model.GeoPoint;
import app.taxi.mobile.ui.dialog.CorporateListDialog;
import stubs.backend.BackendServer;
import stubs.company.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class CurrentOrdersActivityTest {
    /**
     * Created once per test instance; seeding, state checks and request counts all go through this
     * one server.
     */
    private final CompanyServer company = CompanyServer.startDefault();

    /** A user of the given mode (1 simple, 2 advanced) signs in; the backend lists the orders as theirs. */
    private void signIn(String phone, int mode, long... orders) {
        BackendServer backend = BackendServer.startDefault();
        backend.addUser(phone, "1234");
        backend.user(phone).addProperty("status", mode);
        for (long id : orders) {
            JsonObject key = new JsonObject();
            key.addProperty("latitude", id);
            key.addProperty("longitude", 1001);
            backend.user(phone).getAsJsonArray("orderKeys").add(key);
        }
        ScreenSupport.signIn(phone, "1234");
    }

    /** An order of the Warszawa company, from Marszalkowska 10 to the central station, picked up in the given minutes. */
    private long seed(String user, int state, int minutes, Integer taxi) {
        // The coordinates are the pickup point; the order's stored map is then edited in place.
        long id = company.seedOrder(user, 52.2231, 21.0137, state);
        Map<String, Object> order = company.order(id);
        order.put("corporate", 1001);
        order.put("fromStreet", "Marszalkowska");
        order.put("fromHouse", "10");
        order.put("fromCity", "Warszawa");
        order.put("toStreet", "Aleje Jerozolimskie");
        order.put("toHouse", "54");
        order.put("toCity", "Warszawa");
        order.put("toLat", 52.2287);
        order.put("toLng", 21.0031);
        // end is now plus the given minutes; a negative count, as for the closed order, puts it in
        // the past.
        order.put("end", new Date(System.currentTimeMillis() + minutes * 60000L));
        // A null taxi leaves the order without a driver, so calling from its row goes to a company
        // instead.
        order.put("taxi", taxi);
        return id;
    }

    /** Lets time pass on the screen until the list shows the given number of orders. */
    private static ListView await(CurrentOrdersActivity activity, int rows) throws InterruptedException {
        ListView list = activity.findViewById(R.id.orders_lv);
        ScreenSupport.await(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String state(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.state_tv)).getText().toString();
    }

    /**
     * Dial intents are expected to be started from the application, so the app's shadow is
     * watched; getNextStartedActivity then takes the intent off the queue.
     */
    private static Intent dialled() throws InterruptedException {
        ScreenSupport.await(() -> shadowOf(App.getInstance()).peekNextStartedActivity() != null);
        return shadowOf(App.getInstance()).getNextStartedActivity();
    }

    /**
     * Counts the requests of type 44 that the server received whose body id equals the given order
     * id.
     */
    private int statusRequests(long id) {
        int count = 0;
        for (CompanyServer.Received request : company.received())
            if (request.type == 44 && request.body.get("id").equals(id))
                count++;
        return count;
    }

    /** Lets 3 s pass on the screen and the status requests then due go out; returns how many went out for the order. */
    private int poll(Looper worker, long id) {
        // Advancing the main looper 3 s lets the due poll be posted, idling the paused worker
        // sends it, and idling the main looper again applies the answers. The difference in counts
        // gives the requests sent during this one tick.
        int before = statusRequests(id);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return statusRequests(id) - before;
    }

    @Test
    public void listsTheOrdersUnfinishedFirstAndActsOnThem() throws Exception {
        String login = "48500800001";
        long onTheWay = seed(login, 12, 10, 11);
        long reserved = seed(login, 16, 120, null);
        long closed = seed(login, 6, -60, null);
        // The keys list closed first, yet the list is expected to show onTheWay, reserved, closed:
        // unfinished orders before finished ones.
        signIn(login, 2, closed, reserved, onTheWay);
        CurrentOrdersActivity activity = Robolectric.buildActivity(CurrentOrdersActivity.class).setup().get();
        ListView list = await(activity, 3);
        assertEquals(activity.getString(R.string.current_order_state_in_progress), state(list, 0));
        assertEquals(activity.getString(R.string.current_order_state_term_reserved), state(list, 1));
        assertEquals(activity.getString(R.string.current_order_state_closed), state(list, 2));
        assertEquals("Marszalkowska 10, Warszawa", ((TextView) row(list, 0).findViewById(R.id.address_from_tv)).getText().toString());
        // The closed row hides its cancel button.
        assertEquals(View.GONE, row(list, 2).findViewById(R.id.cancel_btn).getVisibility());

        // the taxi on its way: the driver is called, the map follows the order, a duplicate starts a new one
        row(list, 0).findViewById(R.id.call_btn).performClick();
        // With a taxi set, calling dials a number read back as the scheme-specific part of the
        // intent data.
        assertEquals("+48600100011", dialled().getData().getSchemeSpecificPart());
        row(list, 0).findViewById(R.id.map_btn).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(WatchOrderActivity.class.getName(), map.getComponent().getClassName());
        // The map extra equals the orderKeys pair: order id as latitude, corporate 1001 as
        // longitude.
        assertEquals(new GeoPoint(onTheWay, 1001), map.getParcelableExtra("order"));
        row(list, 0).findViewById(R.id.duplicate_btn).performClick();
        Intent duplicate = shadowOf(activity).getNextStartedActivity();
        // In mode 2 a duplicate opens MainAdvancedActivity with both addresses as extras,
        // formatted "street house, city".
        assertEquals(MainAdvancedActivity.class.getName(), duplicate.getComponent().getClassName());
        assertEquals("Marszalkowska 10, Warszawa", duplicate.<Address2>getParcelableExtra("address_from").toString());
        assertEquals("Aleje Jerozolimskie 54, Warszawa", duplicate.<Address2>getParcelableExtra("address_to").toString());

        // no taxi yet: with two companies the user picks which one to call
        row(list, 1).findViewById(R.id.call_btn).performClick();
        // The choice dialog may appear only after background work, hence the wait instead of a
        // direct check.
        ScreenSupport.await(() -> ShadowDialog.getLatestDialog() instanceof CorporateListDialog);

        row(list, 0).findViewById(R.id.cancel_btn).performClick();
        // confirm answers the confirmation dialog; the result dialog then appears once the server
        // has answered.
        ScreenSupport.confirm();
        ScreenSupport.await(() -> activity.getString(R.string.order_was_canceled).equals(ScreenSupport.dialogText()));
        // After the cancel the server holds state 9 for the order and the list is re-read: the
        // reserved order moves to row 0 and the cancelled one shows the resignation label in row
        // 1.
        assertEquals(9, company.stateOf(onTheWay));
        assertEquals(activity.getString(R.string.current_order_state_term_reserved), state(list, 0));
        assertEquals(activity.getString(R.string.current_order_state_resignation), state(list, 1));
    }

    @Test
    public void inSimpleModeTheCompanyIsCalledARefusedCancelIsToldAndPollingFollowsTheScreen() throws Exception {
        String login = "48500800002";
        long onTheWay = seed(login, 12, 10, null);
        long reserved = seed(login, 16, 120, null);
        signIn(login, 1, onTheWay, reserved);
        ActivityController<CurrentOrdersActivity> controller = Robolectric.buildActivity(CurrentOrdersActivity.class).setup();
        CurrentOrdersActivity activity = controller.get();
        ListView list = await(activity, 2);
        // In mode 1 the map button is hidden and a duplicate opens NewOrderActivity.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.map_btn).getVisibility());
        row(list, 0).findViewById(R.id.duplicate_btn).performClick();
        assertEquals(NewOrderActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // one company: its number is dialled
        App.getInstance().getCorporateList().remove(1);
        row(list, 1).findViewById(R.id.call_btn).performClick();
        assertEquals("+48225551010", dialled().getData().getSchemeSpecificPart());

        // the company ended the order meanwhile: the cancel is refused
        company.setState(reserved, 7);
        row(list, 1).findViewById(R.id.cancel_btn).performClick();
        ScreenSupport.confirm();
        ScreenSupport.await(() -> activity.getString(R.string.order_was_not_canceled).equals(ScreenSupport.dialogText()));

        // each order is polled every 3 s, also after leaving and coming back at once, until the screen leaves
        company.setState(onTheWay, 6);
        // The worker is the screen's handlerThread, read by reflection. Pausing its looper holds
        // the status requests until poll idles it, so each tick can be counted on its own.
        Looper worker = ((HandlerThread) ReflectionHelpers.getField(activity, "handlerThread")).getLooper();
        shadowOf(worker).pause();
        shadowOf(Looper.getMainLooper()).idle();
        // Leaves and comes back at once; the polling must not double up after this cycle.
        controller.pause().resume();
        // The first tick after resume is not counted; each of the next two must send exactly one
        // request for the order.
        poll(worker, onTheWay);
        assertEquals(1, poll(worker, onTheWay));
        assertEquals(1, poll(worker, onTheWay));
        // The polls have picked up the new server states: onTheWay (set to 6) shows the canceled
        // label, reserved (set to 7) the closed one.
        assertEquals(activity.getString(R.string.current_order_state_canceled), state(list, 0));
        assertEquals(activity.getString(R.string.current_order_state_closed), state(list, 1));
        controller.pause();
        // One tick is drained first; after that no request may go out while the screen is paused.
        poll(worker, onTheWay);
        assertEquals(0, poll(worker, onTheWay));
    }
}
