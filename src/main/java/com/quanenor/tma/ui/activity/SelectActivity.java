/*
 * Stores the mode the user taps in App and replaces this chooser with the matching home screen.
 * Two buttons call selectMode with 1 or 2; the mode is saved before the home activity starts, and
 * finish removes the chooser from the back stack.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

/**
 * Lets the user choose the app mode when the session leaves it open (mode 3): simple (1) opens
 * MainActivity, advanced (2) opens MainAdvancedActivity.
 */
public class SelectActivity extends Activity {

    private void selectMode(int mode) {
        App.getInstance().setMode(mode);
        // Any mode other than 2 falls back to MainActivity, so only the advanced button's value
        // leads to MainAdvancedActivity.
        Class<?> home = mode == 2 ? MainAdvancedActivity.class : MainActivity.class;
        // FLAG_ACTIVITY_CLEAR_TOP clears the activities above the home screen when one is already
        // in the task, rather than stacking a second copy on top of them.
        startActivity(new Intent(SelectActivity.this, home).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sensor orientation is requested before setContentView, and only when App enables it;
        // otherwise the default requested orientation stays.
        if (App.getInstance().isSensorOrientationEnabled()) {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        setContentView(R.layout.activity_select);

        findViewById(R.id.select_simple_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMode(1);
            }
        });
        findViewById(R.id.select_advanced_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMode(2);
            }
        });
    }
}
