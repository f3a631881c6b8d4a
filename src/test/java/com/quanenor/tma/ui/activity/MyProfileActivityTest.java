package com.quanenor.tma.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.tma.client.api.session.login.LoginResult;

@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest {

    private static EditText field(MyProfileActivity activity, int id) {
        return (EditText) activity.findViewById(id);
    }

    @Test
    public void changedProfileIsKept() {
        LoginResult session = new LoginResult();
        session.userLogin = "anna";
        session.userPassword = "old-secret";
        App.getInstance().login(session);
        assertFalse(App.getInstance().isUserDataComplete());

        MyProfileActivity activity = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        assertEquals("anna", field(activity, R.id.profile_login_et).getText().toString());
        field(activity, R.id.profile_login_et).setText("anna.nowak");
        field(activity, R.id.profile_email_et).setText("anna@example.com");
        field(activity, R.id.profile_password_et).setText("new-secret");
        activity.findViewById(R.id.profile_save_btn).performClick();
        assertTrue(activity.isFinishing());

        // The cards entry in the drawer needs all three; a reopened profile shows the new values.
        assertTrue(App.getInstance().isUserDataComplete());
        MyProfileActivity reopened = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
        assertEquals("anna.nowak", field(reopened, R.id.profile_login_et).getText().toString());
        assertEquals("anna@example.com", field(reopened, R.id.profile_email_et).getText().toString());
        assertEquals("new-secret", field(reopened, R.id.profile_password_et).getText().toString());
    }
}
