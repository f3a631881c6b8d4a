/*
 * Tests the start screen's launch paths. These cover the location permission request, the config
 * fetch, the hand-off to login or straight to a home screen from stored credentials, and the
 * dialogs shown when permission is denied, the backend is down or sign-in is refused. Each test
 * starts the backend and catalog servers, and the backend is brought back up afterwards because
 * two tests take it down. startWithStored saves the credentials in the App and grants location
 * before the activity is built, so no permission prompt appears.
 */
package com.quanenor.tma.ui.activity;

import static com.quanenor.tma.ui.activity.ScreenSupport.await;
import static com.quanenor.tma.ui.activity.ScreenSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.geo.Coordinates;
import app.tma.client.api.session.Session;
import stubs.backend.BackendServer;
import stubs.catalog.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /**
     * Fine location is the permission the start screen asks for on launch.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION};

    private BackendServer backend;
    private Application app;

    @Before
    public void setUp() {
        backend = BackendServer.startDefault();
        CatalogServer.startDefault();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void backendUp() {
        // Two tests set the backend down; clearing the flag keeps later tests able to reach it.
        backend.setDown(false);
    }

    private StartActivity startWithStored(String phone, String password) {
        Session stored = new Session();
        stored.phone = phone;
        stored.password = password;
        App.getInstance().saveCredentials(stored);
        shadowOf(app).grantPermissions(LOCATION);
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private long configFetches() {
        // Counts the calls the backend received named "corporate", which is the config fetch.
        return backend.received().stream().filter(call -> call.get("name").getAsString().equals("corporate")).count();
    }

    /** The alert's only button. */
    private static void ok() {
        ShadowDialog.getLatestDialog().findViewById(R.id.right_bottom_btn).performClick();
    }

    @Test
    public void aNewUserRegistersBySmsAndReachesTheHomeScreen() throws Exception {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity start = controller.get();
        // A first launch without the permission requests fine location.
        assertEquals(LOCATION[0], shadowOf(start).getLastRequestedPermission().requestedPermissions[0]);
        // The count is taken before answering the permission, so the later check shows exactly one
        // new fetch.
        long fetches = configFetches();
        // the permission dialog pauses the screen; the answer comes before it resumes
        controller.pause();
        shadowOf(app).grantPermissions(LOCATION);
        // The result callback is called directly with a grant, as the platform would after its
        // dialog.
        start.onRequestPermissionsResult(124, LOCATION, new int[] {PackageManager.PERMISSION_GRANTED});
        controller.resume();
        await(start::isFinishing);
        // Ten rounds of 500 ms let 5 s of queued work run after the screen finishes, so a second
        // config fetch would show up in the count.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(fetches + 1, configFetches());
        int logins = 0;
        // Drains every started intent and counts those for LoginActivity, treating an intent
        // without a component as none; exactly one login screen must have been started.
        for (Intent started; (started = shadowOf(start).getNextStartedActivity()) != null; ) {
            logins += LoginActivity.class.getName().equals(started.getComponent() == null ? null : started.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, logins);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // the policy link opens the corporate's page, known from the config fetched at start
        login.findViewById(R.id.accept_policy_tv).performClick();
        // The policy link points at the privacy page address taken from the config.
        assertEquals("http://127.0.0.1:8470/privacy", shadowOf(login).getNextStartedActivity().getDataString());
        ((EditText) login.findViewById(R.id.phone_number_edit_text)).setText("+48600111222");
        login.findViewById(R.id.accept_policy_pi).performClick();
        login.findViewById(R.id.ok_button).performClick();
        // no call: register by SMS instead
        ShadowDialog.getLatestDialog().findViewById(R.id.left_bottom_btn).performClick();
        // The second press, with SMS chosen, sends the code.
        login.findViewById(R.id.ok_button).performClick();
        // the SMS code was sent: the password field shows
        await(() -> login.findViewById(R.id.password_edit_text).isShown());
        ((EditText) login.findViewById(R.id.password_edit_text)).setText(backend.pendingPassword("48600111222"));
        // The code the backend generated for the number is typed in, and pressing OK signs in.
        login.findViewById(R.id.ok_button).performClick();
        await(login::isFinishing);

        assertEquals(MainActivity.class.getName(), next(login));
        assertEquals("48600111222", App.getInstance().getCredentials().phone);
        // The config fetched at start listed two corporates.
        assertEquals(2, App.getInstance().getCorporateList().size());
        // the catalog was loaded before the home screen opened
        App.getInstance().updateCurrentCatalogCity(new Coordinates(52.2231, 21.0137));
        assertEquals("Warszawa", App.getInstance().getCurrentCatalogCity().name);
    }

    @Test
    public void aDeniedPermissionOrAMissingConfigClosesTheApp() throws Exception {
        StartActivity denied = Robolectric.buildActivity(StartActivity.class).setup().get();
        // A denied answer shows permissions_error, and the screen finishes only once the dialog's
        // button is pressed.
        denied.onRequestPermissionsResult(124, LOCATION, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.permissions_error),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_text_tv)).getText().toString());
        ok();
        assertTrue(denied.isFinishing());

        // With the backend down the config can't be fetched; the error dialog keeps the screen
        // open until it is confirmed.
        backend.setDown(true);
        shadowOf(app).grantPermissions(LOCATION);
        StartActivity noConfig = Robolectric.buildActivity(StartActivity.class).setup().get();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertFalse(noConfig.isFinishing());
        ok();
        assertTrue(noConfig.isFinishing());
    }

    @Test
    public void storedCredentialsSignInToTheHomeScreenOfTheUsersMode() throws Exception {
        // The two stored users differ in mode: the first reaches MainActivity with two hotel
        // addresses, and the second reaches the advanced home screen.
        StartActivity start = startWithStored("48500100200", "4321");
        await(start::isFinishing);
        assertEquals(MainActivity.class.getName(), next(start));
        assertEquals(2, App.getInstance().getHotelAddresses().size());

        StartActivity advanced = startWithStored("48500100300", "5555");
        await(advanced::isFinishing);
        assertEquals(MainAdvancedActivity.class.getName(), next(advanced));
    }

    @Test
    public void aRefusedSignInLogsOutAndAnUnreachableBackendCloses() throws Exception {
        // A wrong password brings a refusal dialog. Confirming it invalidates the credentials and
        // starts the start screen again instead of finishing this one.
        StartActivity refused = startWithStored("48500100200", "0000");
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog refusal = ShadowDialog.getLatestDialog();
        ok();
        assertFalse(App.getInstance().getCredentials().isValid());
        assertEquals(StartActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(refused.isFinishing());

        backend.setDown(true);
        StartActivity down = startWithStored("48500100200", "4321");
        // The refusal dialog stays the latest until another shows, so this waits for a different
        // dialog.
        await(() -> ShadowDialog.getLatestDialog() != refusal && ShadowDialog.getLatestDialog().isShowing());
        ok();
        assertTrue(down.isFinishing());
        // Unlike a refusal, an unreachable backend closes the screen but leaves the stored
        // credentials valid.
        assertTrue(App.getInstance().getCredentials().isValid());
    }
}
