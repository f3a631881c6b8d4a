package com.quanenor.tma.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.tma.client.api.session.Session;
import stubs.backend.BackendServer;
import stubs.catalog.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private BackendServer backend;

    @Before
    public void setUp() {
        backend = BackendServer.startDefault();
        CatalogServer.startDefault();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** Runs the main looper until the condition holds, while the server calls run in the background. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void aNewUserRegistersBySmsAndReachesTheHomeScreen() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        await(start::isFinishing);
        assertEquals(LoginActivity.class.getName(), next(start));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.phone_number_edit_text)).setText("+48600111222");
        login.findViewById(R.id.accept_policy_pi).performClick();
        login.findViewById(R.id.ok_button).performClick();
        // no call: register by SMS instead
        ShadowDialog.getLatestDialog().findViewById(R.id.left_bottom_btn).performClick();
        login.findViewById(R.id.ok_button).performClick();
        // the SMS code was sent: the password field shows
        await(() -> login.findViewById(R.id.password_edit_text).isShown());
        ((EditText) login.findViewById(R.id.password_edit_text)).setText(backend.pendingPassword("48600111222"));
        login.findViewById(R.id.ok_button).performClick();
        await(login::isFinishing);

        assertEquals(MainActivity.class.getName(), next(login));
        assertEquals("48600111222", App.getInstance().getCredentials().phone);
        assertEquals(2, App.getInstance().getCorporateList().size());
    }

    @Test
    public void storedCredentialsLogInAndARefusedPasswordLogsOut() throws Exception {
        Session stored = new Session();
        stored.phone = "48500100200";
        stored.password = "4321";
        App.getInstance().saveCredentials(stored);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        await(start::isFinishing);
        assertEquals(MainActivity.class.getName(), next(start));
        assertEquals(2, App.getInstance().getHotelAddresses().size());

        stored.password = "0000";
        App.getInstance().saveCredentials(stored);
        StartActivity refused = Robolectric.buildActivity(StartActivity.class).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.right_bottom_btn).performClick();
        assertFalse(App.getInstance().getCredentials().isValid());
        assertEquals(StartActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(refused.isFinishing());
    }
}
