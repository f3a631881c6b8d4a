package com.quanenor.tma.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.GeoPoint;
import stubs.backend.BackendServer;
import stubs.company.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class WatchOrderActivityTest {

    @Test
    public void showsTheStateAndTheTaxiTheCompanyReports() throws Exception {
        BackendServer.startDefault();
        ScreenSupport.signIn("48500100200", "4321");
        // awaiting approval by the station's taxi rank: the next status request assigns its taxi
        CompanyServer.startDefault().forgetOrders();
        long id = CompanyServer.startDefault().seedOrder(App.getInstance().getCredentials().login, 52.2295, 21.0045, 3);

        Intent intent = new Intent(App.getInstance(), WatchOrderActivity.class).putExtra("order", new GeoPoint(id, 1001));
        WatchOrderActivity activity = Robolectric.buildActivity(WatchOrderActivity.class, intent).setup().get();
        String waiting = activity.getString(R.string.current_order_state_waiting_on_taxi);
        TextView state = activity.findViewById(R.id.order_state_tv);
        ScreenSupport.waitFor(() -> waiting.contentEquals(state.getText()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.taxi_block).getVisibility());
        assertEquals("Skoda Octavia", ((TextView) activity.findViewById(R.id.taxi_name_tv)).getText().toString());
    }

    @Test
    public void aFinishedOrderIsNoLongerPolled() throws Exception {
        BackendServer.startDefault();
        ScreenSupport.signIn("48500100200", "4321");
        // the customer is in the taxi: the next status request closes the order
        CompanyServer company = CompanyServer.startDefault();
        long id = company.seedOrder(App.getInstance().getCredentials().login, 52.2231, 21.0137, 14);

        Intent intent = new Intent(App.getInstance(), WatchOrderActivity.class).putExtra("order", new GeoPoint(id, 1001));
        WatchOrderActivity activity = Robolectric.buildActivity(WatchOrderActivity.class, intent).setup().get();
        String closed = activity.getString(R.string.current_order_state_closed);
        TextView state = activity.findViewById(R.id.order_state_tv);
        ScreenSupport.await(() -> closed.contentEquals(state.getText()));
        int polls = company.received().size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        Thread.sleep(300);
        assertEquals(0, company.received().stream().skip(polls).filter(r -> r.type == 44 && r.body.get("id").equals(id)).count());
    }
}
