package com.quanenor.tma.ui.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import app.api.ServerApi;
import app.tma.client.api.session.Session;
import app.tma.client.api.session.login.LoginResult;

/** Steps the screen tests share: waiting on background work, the next screen, a signed-in user. */
public final class ScreenSupport {

    private ScreenSupport() {
    }

    /** Runs the main looper until the condition holds, while the server calls run in the background. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds: at least 4 s of real time and 20 s on the looper clock.
        await(condition, 200);
    }

    /** As await, for at most this many rounds, each 100 ms on the looper's clock and at least 20 ms of real time. */
    static void await(BooleanSupplier condition, int rounds) throws InterruptedException {
        // The condition is checked before each round, so a condition that already holds costs no
        // idling.
        for (int i = 0; i < rounds && !condition.getAsBoolean(); i++) {
            // Advancing the clock runs delayed tasks, and the sleep lets background threads finish
            // and post their results to the looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // A condition that never holds ends in an assertion failure rather than a hang.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs what is due on the main looper until the condition holds, its clock standing still: the
     * order screens' status polls go out only when a test lets time pass.
     */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At least 200 × 50 ms = 10 s of real time; idle() runs only the tasks already due and
        // never moves the clock.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    public static String next(Activity activity) {
        // This takes the next started activity off the shadow's record, so a second call returns
        // the one after it. It fails with an exception if nothing was started or the intent has no
        // component.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** The text of the latest message dialog, or null when the latest dialog is none. */
    static String dialogText() {
        // This assumes some dialog has been shown; a dialog without the message text view yields
        // null.
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_text_tv);
        return text == null ? null : text.getText().toString();
    }

    /** Answers the latest message dialog's question with its right button (yes). */
    static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.right_bottom_btn).performClick();
    }

    /** Signs the user in against the backend stand-in as LoginActivity does. */
    public static void signIn(String phone, String password) {
        signIn(phone, password, result -> { });
    }

    /** As signIn, the backend's login reply changed first (e.g. its home screen mode or the company's settings). */
    static void signIn(String phone, String password, Consumer<LoginResult> change) {
        Session session = new Session();
        session.phone = phone;
        session.password = password;
        LoginResult result = new ServerApi(session, App.getInstance().getCorporateLicence()).login("device");
        // The change is made before the session is saved and before the app logs in, so both see
        // the changed reply.
        change.accept(result);
        result.saveSession();
        App.getInstance().saveCredentials(session);
        App.getInstance().login(result);
    }
}
