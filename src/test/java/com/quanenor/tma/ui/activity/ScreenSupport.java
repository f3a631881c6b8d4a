package com.quanenor.tma.ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.quanenor.tma.application.App;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.api.ServerApi;
import app.tma.client.api.session.Session;
import app.tma.client.api.session.login.LoginResult;

/** Steps the screen tests share: waiting on background work, the next screen, a signed-in user. */
public final class ScreenSupport {

    private ScreenSupport() {
    }

    /** Runs the main looper until the condition holds, while the server calls run in the background. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static String next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Signs the user in against the backend stand-in as LoginActivity does. */
    public static void signIn(String phone, String password) {
        Session session = new Session();
        session.phone = phone;
        session.password = password;
        LoginResult result = new ServerApi(session, App.getInstance().getCorporateLicence()).login("device");
        result.saveSession();
        App.getInstance().saveCredentials(session);
        App.getInstance().login(result);
    }
}
