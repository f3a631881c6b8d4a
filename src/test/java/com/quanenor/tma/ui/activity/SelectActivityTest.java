/*
 * Checks the mode-choice screen after a login whose status leaves the mode open. Each button sets
 * the app's mode, finishes the screen and starts the matching home screen. A fresh activity is
 * built for each choice, since a click finishes the screen it was made on.
 */
package com.quanenor.tma.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.tma.client.api.session.login.LoginResult;

@RunWith(RobolectricTestRunner.class)
public class SelectActivityTest {

    /**
     * Builds a new screen, clicks the given button, and checks both the stored mode and that the
     * screen is finishing before handing it back.
     */
    private SelectActivity choose(int buttonId, int expectedMode) {
        SelectActivity activity = Robolectric.buildActivity(SelectActivity.class).setup().get();
        activity.findViewById(buttonId).performClick();
        assertEquals(expectedMode, App.getInstance().getMode());
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void theChosenModeOpensItsHomeScreen() {
        // Session status 3 leaves the mode to the user.
        LoginResult session = new LoginResult();
        session.setStatus(3);
        App.getInstance().login(session);

        // The advanced button sets mode 2 and opens the advanced home screen; the simple button
        // sets mode 1 and opens MainActivity.
        SelectActivity advanced = choose(R.id.select_advanced_btn, 2);
        assertEquals(MainAdvancedActivity.class.getName(), ScreenSupport.next(advanced));
        SelectActivity simple = choose(R.id.select_simple_btn, 1);
        assertEquals(MainActivity.class.getName(), ScreenSupport.next(simple));
    }
}
