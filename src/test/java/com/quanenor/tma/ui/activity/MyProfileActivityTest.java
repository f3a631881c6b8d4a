/*
 * Edits the profile of a user logged in through PaymentsTestSupport. A save while the backend is
 * down leaves the screen open and the stored login unchanged. A save that goes through is then
 * what the next signIn brings back. The @After hook brings the backend up again even when the test
 * stops halfway.
 */
package com.quanenor.tma.ui.activity;

import static com.quanenor.tma.ui.activity.PaymentsTestSupport.logIn;
import static com.quanenor.tma.ui.activity.ScreenSupport.await;
import static com.quanenor.tma.ui.activity.ScreenSupport.confirm;
import static com.quanenor.tma.ui.activity.ScreenSupport.dialogText;
import static com.quanenor.tma.ui.activity.ScreenSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {

    private static EditText field(MyProfileActivity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    @After
    public void backendUp() {
        BackendServer.startDefault().setDown(false);
    }

    @Test
    public void aSavedProfileIsWhatTheNextSignInBringsBack() throws Exception {
        logIn("48501000020");
        // A user logged in by phone alone doesn't have complete data, and the login field starts
        // with the phone.
        assertFalse(App.getInstance().isUserDataComplete());
        MyProfileActivity activity = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        assertEquals("48501000020", field(activity, R.id.profile_login_et).getText().toString());
        field(activity, R.id.profile_login_et).setText("anna.nowak");
        field(activity, R.id.profile_email_et).setText("anna@example.com");
        field(activity, R.id.profile_password_et).setText("new-secret");

        // a backend that is down: the error shows, the screen and the session stay as they were
        BackendServer.startDefault().setDown(true);
        activity.findViewById(R.id.profile_save_btn).performClick();
        // The connection error is confirmed away; the screen stays open, and the login is still
        // the phone.
        await(() -> activity.getString(R.string.connection_error).equals(dialogText()));
        confirm();
        assertFalse(activity.isFinishing());
        assertEquals("48501000020", App.getInstance().getUserLogin());

        BackendServer.startDefault().setDown(false);
        activity.findViewById(R.id.profile_save_btn).performClick();
        // A successful save finishes the screen, so the wait ends there.
        await(activity::isFinishing);

        // the cards entry in the drawer needs all three, as the backend now gives them at sign-in
        signIn("48501000020", "1111");
        // All three new values come back from the sign-in, which makes the user data complete.
        assertEquals("anna.nowak", App.getInstance().getUserLogin());
        assertEquals("anna@example.com", App.getInstance().getUserEmail());
        assertEquals("new-secret", App.getInstance().getUserPassword());
        assertTrue(App.getInstance().isUserDataComplete());
    }
}
