/*
 * Tests the login screen against stub backend and catalog servers; setUp starts both and builds a
 * fresh LoginActivity for each test. The tests cover sign-in through a phone call, the polling
 * round while waiting for that call, the policy check, the SMS fallback, changing the number, a
 * wrong password and a backend that is down. Helpers type into fields, press OK, and read and
 * dismiss message alerts. polls counts the verify-phone-password requests the backend stub
 * recorded for one phone.
 */
package com.quanenor.tma.ui.activity;

import static com.quanenor.tma.ui.activity.ScreenSupport.await;
import static com.quanenor.tma.ui.activity.ScreenSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.tma.client.api.session.Session;
import stubs.backend.BackendServer;
import stubs.catalog.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private BackendServer backend;
    private LoginActivity login;

    @Before
    public void setUp() {
        backend = BackendServer.startDefault();
        CatalogServer.startDefault();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /**
     * One test sets the backend down; this hook brings it back up so a later test doesn't start
     * against it.
     */
    @After
    public void backendUp() {
        backend.setDown(false);
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    private void ok() {
        login.findViewById(R.id.ok_button).performClick();
    }

    /** Waits for an alert that is not the given one and returns its text, then closes it. */
    private static String alertAfter(Dialog previous) throws InterruptedException {
        // All three checks are needed: a dialog other than previous, showing, and holding the
        // message text view, so a dialog of another kind is not taken for the alert. With null,
        // the first such alert counts.
        await(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.message_dialog_text_tv) != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        String text = ((TextView) alert.findViewById(R.id.message_dialog_text_tv)).getText().toString();
        // Closing the alert through its right button keeps the next alertAfter from finding it
        // again.
        alert.findViewById(R.id.right_bottom_btn).performClick();
        return text;
    }

    @Test
    public void aCallDialsTheGivenNumberAndSignsInWithThePasswordItBrings() throws Exception {
        type(R.id.phone_number_edit_text, "+48600222333");
        login.findViewById(R.id.accept_policy_pi).performClick();
        ok();
        // The right button of the confirmation asks for the call.
        ShadowDialog.getLatestDialog().findViewById(R.id.right_bottom_btn).performClick();
        await(login::isFinishing);

        // the latest start comes first: the home screen, then the dialer
        assertEquals(MainActivity.class.getName(), next(login));
        // The dialer intent is started before the home screen, and next has already taken the home
        // screen off the list, so this is the dial intent.
        Intent dial = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+48221002030", dial.getData().getSchemeSpecificPart());
        // The phone is stored without its "+", and the stored password equals the one the backend
        // stub holds for that user.
        assertEquals("48600222333", App.getInstance().getCredentials().phone);
        assertEquals(App.getInstance().getCredentials().password, backend.user("48600222333").get("password").getAsString());
    }

    private long polls(String phone) {
        // Counts only verify-phone-password requests whose body phone matches; phones are compared
        // without "+", e.g. "48600555666".
        return backend.received().stream().filter(r -> r.get("name").getAsString().equals("verify-phone-password")
                && r.getAsJsonObject("body").get("phone").getAsString().equals(phone)).count();
    }

    /** Waits for the polls to reach the count, then lets their results arrive. */
    private void polled(String phone, long count) throws InterruptedException {
        // Waiting first and then sleeping gives the stub's replies time to arrive, and the idle
        // delivers them on the main looper. The closing equality makes any extra poll fail the
        // check.
        ScreenSupport.waitFor(() -> polls(phone) >= count);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count, polls(phone));
    }

    @Test
    public void aReturnToTheCallWaitPollsInOneRoundThatEndsWithTheScreen() throws Exception {
        // Stored mode 1 with a stored phone makes the new screen open straight in the call-wait
        // step and start polling.
        login.getSharedPreferences("SHARED_PREFERENCES_LOGIN_ACTIVITY_QUANENOR_MOBILE_APP", 0).edit()
                .putInt("LOGIN_ACTIVITY_MODE", 1).putString("LOGIN_ACTIVITY_PHONE_NUMBER", "+48600555666").commit();
        // no call was asked for, so each poll is refused and the next follows 2 s later
        ActivityController<LoginActivity> waiting = Robolectric.buildActivity(LoginActivity.class).setup();
        // Setup alone sends the first poll.
        polled("48600555666", 1);
        // Two pause and resume cycles add only one poll between them, not one per resume, so
        // polling stays in a single round.
        waiting.pause().resume();
        waiting.pause().resume();
        polled("48600555666", 2);
        // Two seconds of main-looper time run the next scheduled poll, giving 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        polled("48600555666", 3);
        // Once the screen is destroyed, the same two seconds bring no fourth poll.
        waiting.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        polled("48600555666", 3);
    }

    @Test
    public void okRefusesWithoutThePolicyAndTheBackendsRefusalsAreShown() throws Exception {
        type(R.id.phone_number_edit_text, "+48600333444");
        // OK without the accepted policy gives the policy_not_accepted alert.
        ok();
        assertEquals(login.getString(R.string.policy_not_accepted), alertAfter(null));
        login.findViewById(R.id.accept_policy_pi).performClick();

        // no number: the call can't be asked for, so the SMS path is offered
        type(R.id.phone_number_edit_text, "");
        ok();
        // The call dialog is kept as the reference point for alertAfter, so the alert it waits for
        // is the one that comes after it.
        Dialog call = ShadowDialog.getLatestDialog();
        call.findViewById(R.id.right_bottom_btn).performClick();
        assertEquals("Enter your phone number", alertAfter(call));
        // After the empty-number refusal, the OK button switches to the register_by_sms label.
        assertEquals(login.getString(R.string.register_by_sms), ((Button) login.findViewById(R.id.ok_button)).getText().toString());

        // change number clears the stored credentials and goes back to the phone step
        Session stored = new Session();
        stored.phone = "48600333444";
        stored.password = "9999";
        App.getInstance().saveCredentials(stored);
        login.findViewById(R.id.change_phone_number_button).performClick();
        assertFalse(App.getInstance().getCredentials().isValid());
        assertTrue(login.findViewById(R.id.phone_number_edit_text).isEnabled());

        type(R.id.phone_number_edit_text, "+48600333444");
        ok();
        // Choosing the left button and pressing OK again brings up the password field.
        ShadowDialog.getLatestDialog().findViewById(R.id.left_bottom_btn).performClick();
        ok();
        await(() -> login.findViewById(R.id.password_edit_text).isShown());
        // The typed password always differs from the pending one: "0001" when the pending password
        // is "0000", otherwise "0000".
        type(R.id.password_edit_text, backend.pendingPassword("48600333444").equals("0000") ? "0001" : "0000");
        ok();
        // Passing the older call dialog still works, because only a dialog other than it with the
        // message view is accepted.
        assertEquals("Wrong phone number or password", alertAfter(call));
        assertTrue(login.findViewById(R.id.password_edit_text).isShown());

        Dialog wrong = ShadowDialog.getLatestDialog();
        // With the backend down, OK shows connection_error and the screen stays open.
        backend.setDown(true);
        ok();
        assertEquals(login.getString(R.string.connection_error), alertAfter(wrong));
        assertFalse(login.isFinishing());
    }
}
