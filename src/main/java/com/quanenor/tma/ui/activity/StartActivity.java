/*
 * Shows a splash screen with a spinning indicator, asks for fine location on Android M and later,
 * then either logs in with stored credentials or fetches the app config and moves on to
 * LoginActivity. onCreate requests the permission and sets permissionRequested. onResume starts
 * the login flow only when no request is pending, and a granted permission result starts it
 * instead. A login with valid credentials runs LoginTask after a delay. On success the session is
 * saved, catalog cities are loaded if needed, and the next screen is chosen from hotel mode and
 * App's mode before this activity finishes.
 */
package com.quanenor.tma.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import app.tma.task.CitiesTask;
import app.tma.model.City;
import app.api.AlertHelper;
import app.api.ServerApi;
import app.tma.client.api.session.login.LoginResult;
import app.tasks.FetchConfigTask;
import app.model.AppConfig;
import app.ui.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StartActivity extends Activity {
  LinearLayout progressBar;
  /**
   * Non-null while a login is waiting or running, and checked in startLoginFlow so repeated
   * resumes do not start a second task; onPostExecute resets it to null.
   */
  LoginTask loginTask;
  /**
   * Set once the config fetch is posted and never reset, so a later call to startLoginFlow without
   * valid credentials does nothing.
   */
  private boolean configRequested;
  private Tracker tracker;
  /**
   * True while the location request is pending; onResume skips the login flow while it is set,
   * because the permission result starts the flow itself.
   */
  private boolean permissionRequested;

  public StartActivity() {
    loginTask = null;
    permissionRequested = false;
  }

  private class LoginTask extends AsyncTask<Void, Void, LoginResult> {
    @Override
    protected LoginResult doInBackground(Void... params) {
      // Runs off the main thread; a null result reaches onPostExecute and is handled there as a
      // failure.
      return new ServerApi(App.getInstance().getCredentials(), App.getInstance()
           .getCorporateLicence()).login(App.getInstance().getDeviceIdentifier());
    }


    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      showProgress();
    }

    @Override
    protected void onPostExecute(LoginResult result) {
      super.onPostExecute(result);

      hideProgress();

      // A success stores the session, hands the result to App, then moves on to the catalog and
      // next-screen step.
      if (result != null && result.isSuccess()) {
        Log.i("StartActivity", "LoginTask succeed");
        result.saveSession();
        App.getInstance().login(result);
        proceedAfterLogin();
      } else {
        Log.e("StartActivity", "LoginTask failed");

        AlertHelper.showResultError(StartActivity.this, result, new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int which) {
            // Code 2 logs out instead of closing; any other failure, including a null result,
            // finishes the activity when the button is clicked.
            if (result != null && result.code == 2) {
              App.getInstance().logout();
              return;
            }

            finish();
          }
        });
      }

      // Cleared after both outcomes so a later startLoginFlow can create a fresh task.
      loginTask = null;
    }
  }

  /**
   * Called only from onCreate on M and later; if fine location is already granted, the flag is
   * cleared so onResume starts the login flow at once.
   */
  private void requestLocationPermission() {
    // check if all permissions are granted
    List<String> permissions = new ArrayList<>();
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    if (!permissions.isEmpty()) {
      permissionRequested = true;
      String[] params = permissions.toArray(new String[permissions.size()]);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // 124 is the request code matched in onRequestPermissionsResult.
        requestPermissions(params, 124);
      }
    } else {
      permissionRequested = false;
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 124:
        // Pre-filled with GRANTED, so empty result arrays still start the login flow; only an
        // explicit denial reaches the error dialog.
        Map<String, Integer> perms = new HashMap<>();
        // Initial
        perms.put(Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        // Fill with results
        for (int i = 0; i < permissions.length; i++) {
          perms.put(permissions[i], grantResults[i]);
        }
        // Check for ACCESS_FINE_LOCATION
        if (perms.get(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
          permissionRequested = false;
          startLoginFlow();
        } else {
          // On denial this dialog cannot be cancelled, and its OK button closes the activity
          // without any login attempt.
          final MessageDialog dialog = new MessageDialog(this,
                  getString(R.string.permissions_error), null);
          dialog.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              finish();
            }
          });
          dialog.setCancelable(false);
          dialog.show();
        }

        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  private void hideProgress() {
    // INVISIBLE hides the bar but keeps its space in the layout.
    progressBar.setVisibility(View.INVISIBLE);
  }

  /**
   * In hotel mode MainActivity opens whatever the mode is. Otherwise mode 2 opens
   * MainAdvancedActivity, mode 3 opens SelectActivity and any other value opens MainActivity; for
   * example, hotel mode off with mode 3 gives SelectActivity.
   */
  private void openNextScreen(int mode) {
    if (App.getInstance().isHotelModeEnabled()) {
      startActivity(new Intent(StartActivity.this, MainActivity.class)
              .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    } else {
      if (mode == 2) {
        startActivity(new Intent(StartActivity.this, MainAdvancedActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
      } else {
        if (mode == 3) {
          startActivity(new Intent(StartActivity.this, SelectActivity.class)
                  .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } else {
          startActivity(new Intent(StartActivity.this, MainActivity.class)
                  .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
      }
    }

    // Finishing takes the splash off the back stack, so Back from the next screen does not return
    // here.
    finish();
  }

  private void proceedAfterLogin() {
    // With a corporate catalog the cities load first; an empty list leaves whatever App already
    // holds, and the next screen opens either way.
    if (App.getInstance().hasCorporatesCatalog()) {
      (new CitiesTask(new CitiesTask.CitiesCallback() {
        @Override
        public void onResult(ArrayList<City> cities) {
          if (!cities.isEmpty()) {
            App.getInstance().setCatalogCities(cities);
          }

          openNextScreen(App.getInstance().getMode());
        }
      })).execute();
    } else {
      openNextScreen(App.getInstance().getMode());
    }
  }

  private void showProgress() {
    progressBar.setVisibility(View.VISIBLE);
  }


  private void startLoginFlow() {
    // Valid stored credentials lead to a delayed login; otherwise the app config is fetched once
    // and the user is sent to LoginActivity.
    if (App.getInstance().getCredentials().isValid()) {
      if (loginTask == null) {
        loginTask = new LoginTask();

        // The task is created now but executed 800 ms later on the main thread, so the null check
        // above already blocks a second request during the delay.
        new Handler().postDelayed(new Runnable() {
          public void run() {
            loginTask.execute();
          }
        }, 800);
      }
    } else if (!configRequested) {
      // Posted once, as the login task is, though onResume and a permission result both call in.
      configRequested = true;
      new Handler().postDelayed(new Runnable() {
        public void run() {
          (new FetchConfigTask(new FetchConfigTask.ResultCallback() {
            @Override
            public void onResult(AppConfig appConfig) {
              // A null config shows an error and closes the activity; otherwise the config is
              // stored as the fallback corporate before LoginActivity opens.
              if (appConfig == null) {
                AlertHelper.showResultError(StartActivity.this, null,
                        new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int which) {
                            finish();
                          }
                        });
              } else {
                App.getInstance().setFallbackCorporate(appConfig);

                startActivity(new Intent(StartActivity.this, LoginActivity.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
              }
            }
          })).execute();
        }
      }, 2000);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (App.getInstance().isSensorOrientationEnabled()) {
      // Sensor rotation
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }

    if (App.getInstance().isHotelModeEnabled()) {
      // Fullscreen and keep the screen on
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
          | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    tracker = App.getInstance().getAnalyticsTracker();
    setContentView(R.layout.activity_start);

    // The rotation runs from the start even though the bar holding it stays hidden until a login
    // begins.
    findViewById(R.id.progress_iv).startAnimation(
        AnimationUtils.loadAnimation(this, R.anim.progress_rotation));
    progressBar = (LinearLayout) findViewById(R.id.progress_bar);

    hideProgress();

    // Before M, permissions are granted at install, so the flag is cleared and onResume goes
    // straight to the login flow.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      requestLocationPermission();
    } else {
      permissionRequested = false;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Sends one analytics screen view on every resume.
    tracker.setScreenName("StartActivity");
    tracker.send(new HitBuilders.ScreenViewBuilder().build());

    if (!permissionRequested) {
      // permissions already granted
      startLoginFlow();
    }

    // Marks App ready on each resume, whether or not the login flow ran.
    App.getInstance().setReady(true);
  }
}
