/*
 * Runs the hotel-mode flow end to end under Robolectric against stub backend, catalog and company
 * servers. A stored session passes through the start screen to a stripped-down home screen. A PIN
 * dialog guards the hotel address screen, and the address picked there prefills each new order
 * started from the home screen. The steps build on each other: the address must be set before the
 * new-order loop, and the company stub is reset just before the final order so the request it
 * records is the one checked.
 */
package com.quanenor.tma.ui.activity;

import static com.quanenor.tma.ui.activity.ScreenSupport.await;
import static com.quanenor.tma.ui.activity.ScreenSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.model.Address2;
import app.tma.client.api.session.Session;
import stubs.backend.BackendServer;
import stubs.catalog.CatalogServer;
import stubs.company.CompanyServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = HotelModeTest.HotelApp.class)
public class HotelModeTest {

    /** The app as installed with R.bool.hotel_mode_enabled set. */
    public static class HotelApp extends App {
        @Override
        public boolean isHotelModeEnabled() {
            return true;
        }
    }

    /**
     * Masks the window's layout flags with FLAG_FULLSCREEN, so any other flags set alongside it
     * don't change the result.
     */
    private static boolean fullScreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * Opens the PIN prompt through the profile container and takes the latest dialog, so the click
     * must have shown the prompt just before. The final idle runs work posted to the main looper,
     * so the toast or started activity is in place for the assertions that follow.
     */
    private static void enterPin(MainActivity main, String pin) {
        main.findViewById(R.id.my_profile_container).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theHotelsAddressBehindThePinPrefillsEveryNewOrder() throws Exception {
        // Both stubs are up before any screen is built, so the requests the start screen sends
        // have something to answer.
        BackendServer.startDefault();
        CatalogServer.startDefault();
        // even a mode-2 user gets the basic home screen, full screen
        Session stored = new Session();
        stored.phone = "48500100300";
        stored.password = "5555";
        // Saved credentials make the start screen go straight on to the home screen instead of a
        // login.
        App.getInstance().saveCredentials(stored);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(fullScreen(start));
        // Waits until the start screen finishes itself, then checks that the activity it started
        // is the home screen.
        await(start::isFinishing);
        assertEquals(MainActivity.class.getName(), next(start));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(fullScreen(main));
        // Each of the four standard home buttons must be gone in hotel mode; only the hotel
        // new-order button is used later.
        for (int id : new int[] {R.id.new_order_btn, R.id.history_orders_btn, R.id.my_profile_btn, R.id.call_btn}) {
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
        // the company's PIN, not the default one
        enterPin(main, "1111");
        // A refused PIN shows the incorrect_pin toast and starts nothing.
        assertEquals(main.getString(R.string.incorrect_pin), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        enterPin(main, "2580");
        // The accepted PIN opens the hotel address screen.
        assertEquals(HotelAddressActivity.class.getName(), next(main));

        HotelAddressActivity settings = Robolectric.buildActivity(HotelAddressActivity.class).setup().get();
        settings.findViewById(R.id.hotel_address_btn).performClick();
        // The address button starts SelectAddressActivity for a result; receiveResult then hands
        // the Address2 back under the "address" extra, as a real pick would.
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(SelectAddressActivity.class.getName(), pick.intent.getComponent().getClassName());
        Address2 hotel = OrderScreens.address("Marszalkowska", "10", 52.2231, 21.0137);
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("address", hotel));

        // Two rounds show that the saved address is not used up by the first order: each click
        // starts NewOrderActivity with address_from equal to the hotel.
        for (int order = 0; order < 2; order++) {
            main.findViewById(R.id.new_order_hotel_btn).performClick();
            Intent newOrder = shadowOf(main).getNextStartedActivity();
            assertEquals(NewOrderActivity.class.getName(), newOrder.getComponent().getClassName());
            assertEquals(hotel, newOrder.getParcelableExtra("address_from"));
        }

        // the guest's phone, typed without the prefix, goes with the order
        CompanyServer company = OrderScreens.reset("48500100300");
        main.findViewById(R.id.new_order_hotel_btn).performClick();
        // The order screen is built from the intent the home screen started, so it gets the same
        // prefilled extras.
        NewOrderActivity order = Robolectric.buildActivity(NewOrderActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        order.findViewById(R.id.phone_number_btn).performClick();
        OrderScreens.enter("600 700 800");
        order.findViewById(R.id.order_btn).performClick();
        // Waits for the request recorded under 41 whose clientPhone is "+48600700800", the typed
        // "600 700 800" with its spaces removed and the +48 prefix added.
        ScreenSupport.waitFor(() -> company.lastReceived(41) != null && "+48600700800".equals(company.lastReceived(41).body.get("clientPhone")));
    }
}
