/*
 * Signs a user in against stub backend and company servers, registers three order keys of
 * different kinds, and checks what the home screen makes of them. It then checks the home screen's
 * navigation buttons, its call picker and its version-mismatch dialog. retries counts log lines
 * under the GetOrderDataRunnable tag that end in "Try again!", which shows that fetching an
 * order's data was repeated.
 */
package com.quanenor.tma.ui.activity;

import static com.quanenor.tma.ui.activity.ScreenSupport.await;
import static com.quanenor.tma.ui.activity.ScreenSupport.next;
import static com.quanenor.tma.ui.activity.ScreenSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.api.ServerApi;
import app.model.GeoPoint;
import stubs.backend.BackendServer;
import stubs.company.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static long retries() {
        return ShadowLog.getLogsForTag("GetOrderDataRunnable").stream().filter(l -> l.msg.endsWith("Try again!")).count();
    }

    @Test
    public void theHomeScreenOpensEachJobAndKeepsTheCurrentOrdersUpToDate() throws Exception {
        BackendServer backend = BackendServer.startDefault();
        CompanyServer company = CompanyServer.startDefault();
        // The user must be signed in before ServerApi is built, because it takes the stored
        // credentials.
        backend.addUser("48600444555", "7777");
        signIn("48600444555", "7777");
        // a taxi on its way, an order the company no longer knows, one of a company not reachable
        GeoPoint known = new GeoPoint(company.seedOrder("48600444555", 52.2231, 21.0137, 2), 1001);
        GeoPoint gone = new GeoPoint(987654321L, 1001);
        GeoPoint unreachable = new GeoPoint(5L, 4242);
        ServerApi api = new ServerApi(App.getInstance().getCredentials(), App.getInstance().getCorporateLicence());
        // Each of the three keys is added for the signed-in user; gone's removal is later seen as
        // the backend count dropping from three to 2.
        for (GeoPoint key : new GeoPoint[] {known, gone, unreachable}) {
            api.addRemoveOrder(key, 1, null, null, null, null);
        }
        signIn("48600444555", "7777");

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The await holds until known has data, gone is dropped and at least two retries are
        // logged. After that the backend keeps two keys, and unreachable is still among the
        // current orders.
        await(() -> App.getInstance().getCurrentOrders().get(known) != null
                && !App.getInstance().getCurrentOrders().containsKey(gone) && retries() >= 2);
        assertEquals(2, backend.user("48600444555").getAsJsonArray("orderKeys").size());
        assertTrue(App.getInstance().getCurrentOrders().containsKey(unreachable));
        // the push token went to the backend
        await(() -> backend.user("48600444555").has("token"));
        // The token the backend stored must equal the app's session token.
        assertEquals(App.getInstance().getSessionToken(), backend.user("48600444555").get("token").getAsString());

        // The two arrays are paired: button i must start screen i.
        int[] buttons = {R.id.new_order_btn, R.id.current_orders_btn, R.id.history_orders_btn, R.id.my_profile_btn};
        Class<?>[] screens = {NewOrderActivity.class, CurrentOrdersActivity.class, HistoryOrdersListActivity.class, MyProfileActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), next(main));
        }
        // two companies: the user picks whom to call
        main.findViewById(R.id.call_btn).performClick();
        ListView companies = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_lv);
        // Position 1 picks the second company in the list, whose number the dialer intent carries.
        companies.performItemClick(null, 1, 1);
        assertEquals("+48125552020", shadowOf(main).getNextStartedActivity().getData().getSchemeSpecificPart());

        // a reply in another protocol version asks for an update
        Dialog list = ShadowDialog.getLatestDialog();
        // The next company reply carries version 5. Pause and resume send a new request, and the
        // await needs a dialog other than the company list.
        company.replyNextWithVersion(5);
        controller.pause().resume();
        await(() -> ShadowDialog.getLatestDialog() != list && ShadowDialog.getLatestDialog().isShowing());
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_text_tv);
        assertEquals(main.getString(R.string.actualization_required), text.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.right_bottom_btn).performClick();
        // The update intent is started from the application, so it is read from the application's
        // shadow.
        assertEquals("market://details?id=com.quanenor.tma.lomzampt",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // a screen closed under the dialog doesn't keep the next screen from asking again
        company.replyNextWithVersion(5);
        controller.pause().resume();
        await(() -> ShadowDialog.getLatestDialog().isShowing());
        Dialog left = ShadowDialog.getLatestDialog();
        // The screen is destroyed while its dialog is showing. A new home screen, given another
        // version-5 reply, must still show a fresh dialog.
        controller.pause().stop().destroy();
        company.replyNextWithVersion(5);
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> ShadowDialog.getLatestDialog() != left && ShadowDialog.getLatestDialog().isShowing());
        again.pause().stop().destroy();
    }
}
