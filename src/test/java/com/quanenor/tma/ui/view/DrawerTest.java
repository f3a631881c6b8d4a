package com.quanenor.tma.ui.view;

import static com.quanenor.tma.ui.activity.ScreenSupport.await;
import static com.quanenor.tma.ui.activity.ScreenSupport.next;
import static com.quanenor.tma.ui.activity.ScreenSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;
import com.quanenor.tma.ui.activity.BillDetailsListActivity;
import com.quanenor.tma.ui.activity.CurrentOrdersActivity;
import com.quanenor.tma.ui.activity.HistoryOrdersListActivity;
import com.quanenor.tma.ui.activity.MainAdvancedActivity;
import com.quanenor.tma.ui.activity.MyProfileActivity;
import com.quanenor.tma.ui.activity.PaymentCardsActivity;
import com.quanenor.tma.ui.activity.VoucherAccountsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.api.ServerApi;
import app.geo.Coordinates;
import app.model.GeoPoint;
import stubs.backend.BackendServer;
import stubs.company.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    @Test
    public void eachEntryOpensItsScreenAsTheCompanyAllowsAndTheBadgeCountsActiveOrders() throws Exception {
        BackendServer.startDefault();
        CompanyServer company = CompanyServer.startDefault();
        // the mode-2 user, whose profile has no e-mail yet
        signIn("48500100300", "5555");
        ServerApi api = new ServerApi(App.getInstance().getCredentials(), App.getInstance().getCorporateLicence());
        // scheduled, taxi on its way, closed
        for (int state : new int[] {1, 2, 6}) {
            api.addRemoveOrder(new GeoPoint(company.seedOrder("48500100300", 52.2231, 21.0137, state), 1001), 1, null, null, null, null);
        }
        signIn("48500100300", "5555");

        ActivityController<MainAdvancedActivity> controller = Robolectric.buildActivity(MainAdvancedActivity.class).setup();
        MainAdvancedActivity home = controller.get();
        Drawer drawer = home.findViewById(R.id.drawer);
        home.findViewById(R.id.menu_btn).performClick();
        assertEquals(View.VISIBLE, drawer.getVisibility());
        TextView badge = drawer.findViewById(R.id.current_orders_number);
        await(() -> badge.isShown() && "2".contentEquals(badge.getText()));

        int[] entries = {R.id.new_order_btn, R.id.current_orders_btn, R.id.my_profile_btn, R.id.voucher_accounts_btn,
                R.id.bills_btn, R.id.history_orders_btn, R.id.payment_cards_btn};
        Class<?>[] screens = {MainAdvancedActivity.class, CurrentOrdersActivity.class, MyProfileActivity.class,
                VoucherAccountsActivity.class, BillDetailsListActivity.class, HistoryOrdersListActivity.class, MyProfileActivity.class};
        for (int i = 0; i < entries.length; i++) {
            drawer.findViewById(entries[i]).performClick();
            if (entries[i] == R.id.payment_cards_btn) {
                // no e-mail yet: the cards wait for a complete profile
                ShadowDialog.getLatestDialog().findViewById(R.id.right_bottom_btn).performClick();
            }
            assertEquals(screens[i].getName(), next(home));
        }
        App.getInstance().setUserEmail("ewa@example.com");
        App.getInstance().setUserPassword("haslo");
        drawer.findViewById(R.id.payment_cards_btn).performClick();
        assertEquals(PaymentCardsActivity.class.getName(), next(home));

        drawer.findViewById(R.id.call_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_lv) instanceof ListView);
        Intent policy = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:8470/privacy"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(policy, browser);
        drawer.findViewById(R.id.private_policy_btn).performClick();
        assertEquals(policy.getData(), shadowOf(home).getNextStartedActivity().getData());
        controller.pause().stop().destroy();

        // the company in Krakow offers no vouchers, cards or bills
        App.getInstance().updateCurrentCorporate(new Coordinates(50.0647, 19.945));
        ActivityController<MainAdvancedActivity> krakow = Robolectric.buildActivity(MainAdvancedActivity.class).setup();
        Drawer limited = krakow.get().findViewById(R.id.drawer);
        for (int id : new int[] {R.id.voucher_accounts_btn, R.id.payment_cards_btn, R.id.bills_btn}) {
            assertEquals(View.GONE, limited.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, limited.findViewById(R.id.history_orders_btn).getVisibility());
        krakow.pause().stop().destroy();
    }
}
