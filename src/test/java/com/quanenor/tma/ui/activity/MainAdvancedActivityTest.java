package com.quanenor.tma.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import app.api.ServerApi;
import app.model.Address2;
import app.tma.client.api.session.Session;
import stubs.backend.BackendServer;
import stubs.company.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class MainAdvancedActivityTest {

    private static Address2 address(String street, String number, double lat, double lng) {
        Address2 address = new Address2();
        address.label = "Warszawa";
        address.street = street;
        address.houseNumber = number;
        address.latitude = lat;
        address.longitude = lng;
        return address;
    }

    private static void pick(Activity activity, int viewId, String action, Address2 address) {
        activity.findViewById(viewId).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SelectAddressActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(action, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("address", address));
    }

    @Test
    public void bothAddressesGiveAnEstimateAndTheOrderGoesOnWithRouteAndTariff() throws Exception {
        CompanyServer.startDefault();
        BackendServer.startDefault();
        Session session = new Session();
        session.phone = "48500100200";
        session.password = "4321";
        App.getInstance().login(new ServerApi(session, App.getInstance().getCorporateLicence()).login("device"));

        MainAdvancedActivity activity = Robolectric.buildActivity(MainAdvancedActivity.class).setup().get();
        Address2 from = address("Marszalkowska", "10", 52.2231, 21.0137);
        Address2 to = address("Aleje Jerozolimskie", "54", 52.2287, 21.0031);
        pick(activity, R.id.address_from_tv, "ActionAddressFrom", from);
        pick(activity, R.id.address_to_tv, "ActionAddressTo", to);

        TextView fixyPrice = activity.findViewById(R.id.view_fixy_fixy_price_tv);
        for (int i = 0; i < 100 && "-".contentEquals(fixyPrice.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotEquals("-", fixyPrice.getText().toString());

        // the ordinary tariff is an estimated price
        activity.findViewById(R.id.view_fixy_tariff_btn).performClick();
        assertEquals(2, activity.getPriceType());
        activity.submitOrder();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewOrderAdvancedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(from, next.getParcelableExtra("address_from"));
        assertEquals(to, next.getParcelableExtra("address_to"));
        assertEquals(1, next.getIntExtra("fixy_mode", 0));
        assertEquals(0, next.getLongExtra("pickup_date", -1));
        assertEquals(1, next.getIntExtra("selection_type", 0));
        assertTrue(next.hasExtra("service_type") && next.hasExtra("service_details"));
    }
}
