/*
 * Drives the app from StartActivity through up to ten screens in one run. Before the first screen
 * it starts the six local servers, grants fine location up front and stores or clears the login
 * credentials. It then builds each screen from the intent the previous one started, advances
 * looper time and real time while watching for the next intent, and prints each new dialog's
 * message.
 */
package com.quanenor.tma;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.ui.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.tma.client.api.session.Session;
import stubs.backend.BackendServer;
import stubs.card.CardGateway;
import stubs.catalog.CatalogServer;
import stubs.company.CompanyServer;
import stubs.geocoder.GeocoderServer;
import stubs.voucher.VoucherService;

/**
 * The start command, not a test (surefire leaves it out unless named): starts the server stand-ins, then runs App
 * and StartActivity under Robolectric, lets the looper and the background tasks run, and prints each screen it reaches.
 * {@code mvn -B test -Dtest=AppStart [-Dphone=... -Dpassword=...]}: with a phone, those credentials are stored first.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        BackendServer.startDefault();
        CompanyServer.startDefault();
        CatalogServer.startDefault();
        GeocoderServer.startDefault();
        VoucherService.startDefault();
        CardGateway.startDefault();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String phone = System.getProperty("phone");
        // Without a phone property the stored credentials are cleared, so the run starts signed
        // out; with one, the password defaults to empty.
        if (phone != null) {
            Session stored = new Session();
            stored.phone = phone;
            stored.password = System.getProperty("password", "");
            App.getInstance().saveCredentials(stored);
        } else {
            App.getInstance().clearCredentials();
        }
        Intent next = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class);
        // Follows the chain of started activities. It stops when a screen starts nothing during
        // its wait, or after 10 screens so that screens starting each other cannot loop forever.
        for (int screens = 0; next != null && screens < 10; screens++) {
            // The class is resolved from the intent's component name, and the screen is built with
            // that intent so its extras reach it.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, next).setup().get();
            System.out.println("Screen: " + type.getSimpleName());
            next = null;
            Dialog shown = null;
            // Each screen gets up to 100 rounds of 100 ms looper time (10 s in all), plus 20 ms
            // real sleep per round for background threads, before it counts as the last.
            for (int i = 0; i < 100 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                next = shadowOf(screen).getNextStartedActivity();
                Dialog dialog = ShadowDialog.getLatestDialog();
                // getLatestDialog returns the same dialog round after round, so comparing with
                // shown prints each one once; dialogs that are no longer showing are skipped.
                if (dialog != null && dialog != shown && dialog.isShowing()) {
                    shown = dialog;
                    // Only dialogs that have the standard message view print their text; the
                    // others print just the screen name.
                    TextView text = dialog.findViewById(android.R.id.message);
                    System.out.println("Dialog on " + type.getSimpleName() + (text != null ? ": " + text.getText() : ""));
                }
            }
        }
    }
}
