/*
 * Holds process-wide state as the Application singleton: the login result, the saved phone and
 * password, the selected corporate configuration and a map of current orders keyed by GeoPoint.
 * onCreate must run first, because it sets the static instance, opens SharedPreferences and loads
 * the saved credentials, and getInstance and every preference-backed method depend on that. login
 * then installs the session, selects the first corporate and seeds the order keys. Location
 * updates can later switch to the nearest corporate or catalog city. Most feature getters read
 * currentCorporate, return fixed defaults when it is null, and treat any nonzero integer flag as
 * true.
 */
package com.quanenor.tma.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.quanenor.tma.lomzampt.R;
import com.quanenor.tma.ui.activity.StartActivity;

import app.tma.model.City;
import app.tma.client.api.session.Session;
import app.tma.client.api.session.login.LoginResult;
import app.model.Address2;
import app.model.AppConfig;
import app.model.GeoPoint;
import app.model.SavedItem;
import app.model.ServiceOption;
import net.melroro.ConnectionInfo;
import app.protocol.model.Order;
import app.address.validation.polygon.RestrictedPolygon;
import app.ui.dialog.MessageDialog;
import app.geo.Coordinates;
import app.geo.DateHelper;
import app.geo.FcmHelper;
import app.geo.GeoUtils;
import app.geo.RoutePresets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Crash reports are sent as JSON with HTTP PUT and basic authentication, but only after ACRA.init
 * runs in onCreate.
 */
@ReportsCrashes(
		formUri = "http://crash-reports.example:5984/acra-app/_design/acra-storage/_update/report",
		formUriBasicAuthLogin = "crash-reporter",
		formUriBasicAuthPassword = "REPORT_PASSWORD_PLACEHOLDER",
		httpMethod = HttpSender.Method.PUT,
		reportType = HttpSender.Type.JSON
)
public class App extends Application {
	
	/**
	 * Loaded from an integer resource in onCreate. getCorporateLicence unboxes it, so a call made
	 * before onCreate throws NullPointerException.
	 */
	private static Integer corporateLicence;

	/**
	 * Assigned in onCreate and null before that, so getInstance and showToast need the Application
	 * to have been created.
	 */
	private static App instance;

	/**
	 * Filled from preferences in onCreate and replaced by saveCredentials or clearCredentials;
	 * login only overwrites its login field.
	 */
	private Session credentials = new Session();
	/**
	 * Null until login. Most getters check it and return a default, but getPaymentApiKey,
	 * getPaymentApiUrl and getPaymentApiSecret dereference it directly and so require a logged-in
	 * session.
	 */
	private LoginResult session = null;
	/**
	 * login seeds this map with each session order key mapped to null; addCurrentOrder fills those
	 * placeholders, and the count methods skip the null values.
	 */
	private HashMap<GeoPoint, Order> currentOrders = new HashMap<GeoPoint, Order>();
	private String token;
	/**
	 * Default 1, read by getMode only when the session status is 3.
	 */
	private int mode = 1;
	/**
	 * Set to the first corporate on login, or to the nearest one by updateCurrentCorporate; it
	 * stays null before login, so the feature getters fall back to their defaults.
	 */
	private AppConfig currentCorporate = null;
	/**
	 * Consulted only by getPrivacyPolicyUrl, as its last source before the empty string.
	 */
	private AppConfig fallbackCorporate = null;
	private boolean loading = false;
	private boolean driverFlow = false;
	private boolean restricted = false;
	/**
	 * setCatalogCities stores the caller's list itself, so later changes the caller makes to that
	 * list are seen here.
	 */
	private ArrayList<City> catalogCities = new ArrayList<>();
	private City currentCatalogCity = null;
	private boolean ready = true;
	private long lastUpdate = 0;
	private boolean orderStatusChanged = false;

	/**
	 * Filled with RoutePresets.allRoutes in onCreate when the test-data resource flag is on;
	 * otherwise empty until setCityPolygons is called.
	 */
	private List<RestrictedPolygon> cityPolygons = new ArrayList<>();

	/**
	 * Handler() binds to the Looper of the thread that loads this class, which is the main thread
	 * when the Application is created; showToast posts through it so it can be called from any
	 * thread.
	 */
	public final static Handler handler = new Handler();

	/**
	 * Google Analytics tracker, created on first use
	 */
	private Tracker analyticsTracker;

	private SharedPreferences preferences;
	/**
	 * At most one dialog is kept; the dismiss listener clears this field so the next
	 * showActualizationDialog call builds a new one.
	 */
	private MessageDialog actualizationDialog;

	public void setCatalogCities(ArrayList<City> cities) {
		catalogCities = cities;
	}

	public City getCurrentCatalogCity() {
		return currentCatalogCity;
	}

	/**
	 * Only cities with an active corporate are considered, and a city counts only if it lies
	 * within its own maxDistance. dist is updated only for in-range cities, so a nearer
	 * out-of-range city does not hide a farther one that is in range. Example: city A at 3000 m
	 * with maxDistance 2000 is skipped, and city B at 5000 m with maxDistance 10000 becomes the
	 * current city. With no catalog URL, or no match, the result is null.
	 */
	public synchronized void updateCurrentCatalogCity(Coordinates coordinates) {
		City currentCity = null;
		if (hasCorporatesCatalog()) {

			int dist = Integer.MAX_VALUE;
			int distance;
			for (City city : catalogCities) {
				if (!city.hasActiveCorporate()) {
					continue;
				}

				distance = GeoUtils.distanceMeters(city.lat, city.lng, coordinates.latitude, coordinates.longitude);
				if (distance < dist) {
					if (distance <= city.maxDistance) {
						dist = distance;
						currentCity = city;
					}
				}
			}
		}

		Log.d(App.class.getSimpleName(), "currentCatalogCity set to: " + (currentCity == null ? "null" : currentCity.name));
		currentCatalogCity = currentCity;
	}

	/**
	 * The corporate's priceMultiplier and timeMultiplier are used as its latitude and longitude,
	 * the same pair getCorporateCoordinates returns. The strict less-than keeps the earliest
	 * corporate on a tie. If the corporate list is empty, or there is no session, currentCorporate
	 * is left as it was.
	 */
	public synchronized void updateCurrentCorporate(Coordinates coordinates) {
		if (session != null) {
			AppConfig corp;
			int dist = Integer.MAX_VALUE;
			int distance;
			for (int i = 0; i < session.corporates.size(); i++) {
				corp = session.corporates.get(i);
				distance = GeoUtils.distanceMeters(corp.priceMultiplier, corp.timeMultiplier, coordinates.latitude, coordinates.longitude);
				if (distance < dist) {
					dist = distance;
					currentCorporate = corp;
				}
			}

			Log.d(App.class.getSimpleName(),
					"currentCorporate set to: " + (currentCorporate == null ? "null" : currentCorporate.email + " " + currentCorporate.mode));
		}
	}

	public static App getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// ACRA is initialised before the remaining setup so that failures in the rest of onCreate
		// are reported too.
		ACRA.init(this);
		Log.d(App.class.getSimpleName(), "onCreate");
		instance = this;
		preferences = getSharedPreferences("SHARED_PREFERENCES_QUANENOR_MOBILE_APP", MODE_PRIVATE);
		// A missing key yields an empty string, so a fresh install starts with blank credentials
		// rather than null ones.
		credentials.phone = preferences.getString("PHONE_NUMBER", "");
		credentials.password = preferences.getString("PASSWORD", "");
		corporateLicence = getResources().getInteger(R.integer.quanenor_corporate_licence);
		
		getResources().getString(R.string.gcm_sender_id);
		if (isTestDataEnabled()) {
			setCityPolygons(RoutePresets.allRoutes());
		}
	}

	/**
	 * Both values are persisted with apply, which writes asynchronously, and the caller's object
	 * is then kept as the in-memory credentials.
	 */
	public synchronized void saveCredentials(Session credentials) {
		preferences.edit().putString("PHONE_NUMBER", credentials.phone).apply();
		preferences.edit().putString("PASSWORD", credentials.password).apply();
		this.credentials = credentials;
	}

	public synchronized void clearCredentials() {
		preferences.edit().remove("PHONE_NUMBER").apply();
		preferences.edit().remove("PASSWORD").apply();
		this.credentials = new Session();
	}

	public synchronized ConnectionInfo getCorporateAddressByLicence(long licence) {

		String corporateAddress = "";
		String corporateAlternateAddress = "";
		int corporatePort = 0;
		if (session != null) {

			AppConfig corporate;
			for (int i = 0; i < session.corporates.size(); i++) {
				corporate = session.corporates.get(i);
				if (corporate.mode == licence) {
					if (corporate.message.startsWith("ws://") || corporate.message.startsWith("wss://")) {
						corporateAddress = corporate.message;
					} else {
						corporateAlternateAddress = corporate.message;
					}

					corporatePort = corporate.paymentMode;
				}
			}
		}

		ConnectionInfo connInfo = new ConnectionInfo(corporateAddress, corporateAlternateAddress, corporatePort);

		if (connInfo.getHost().isEmpty() && connInfo.getWsAddress().isEmpty()) {
			Log.e(App.class.getSimpleName(),
					"getCorporateAddress failed! corporate not found for licence = " + licence);
		}

		return connInfo;
	}

	public synchronized ConnectionInfo getCorporateEndpoint() {

		if (currentCorporate != null)
			return currentCorporate.getEndpoint();
		else
			return new ConnectionInfo("", "", 0);
	}

	/**
	 * The catalog URL comes from currentCorporate, so this is false before login and whenever the
	 * corporate has no catalog URL.
	 */
	public boolean hasCorporatesCatalog() {

		return !TextUtils.isEmpty(getCorporatesCatalogUrl());
	}

	/**
	 * Sources are tried in this order: the resource string, the current corporate, the first
	 * corporate in the session, the fallback corporate, and finally an empty string.
	 */
	public String getPrivacyPolicyUrl() {

		String res = getResources().getString(R.string.private_policy_http);

		if (!TextUtils.isEmpty(res)) {
			return res;
		}

		if (currentCorporate != null) {
			return currentCorporate.getPrivatePolicyHttp();
		}

		if (!getCorporateList().isEmpty()) {
			return getCorporateList().get(0).getPrivatePolicyHttp();
		}

		if (fallbackCorporate != null) {
			return fallbackCorporate.getPrivatePolicyHttp();
		}

		return "";
	}

	public void registerFcm() {

		FcmHelper registerHelper = new FcmHelper();
		registerHelper.registerIfNeeded();
	}

	public void showToast(int id) {
		showToast(instance.getString(id));
	}

	public void callPhone(final String _phone) {

		Intent pIntent = new Intent(Intent.ACTION_DIAL);
		// The character class keeps digits, '|' and '+'. Example: " +48 (12) 345-67 " becomes
		// "+481234567", and Uri.encode then escapes the '+' for the tel: URI. ACTION_DIAL opens
		// the dialer without placing the call.
		String number = _phone.trim().replaceAll("[^0-9|\\+]", "");
		pIntent.setData(Uri.parse("tel:" + Uri.encode(number)));
		pIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivitySafely(pIntent);
	}

	/**
	 * setFlags replaces any flags already on the intent with NEW_TASK, which is required when
	 * starting an activity from the Application context. If no app can handle the intent, a toast
	 * is shown instead of throwing.
	 */
	public void startActivitySafely(Intent intent) {
		try {
			startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		} catch (android.content.ActivityNotFoundException anfe) {
			showToast(R.string.anfe);
		}
	}

	/**
	 * The message is posted to the main-thread handler, and the toast uses the Application
	 * instance as its context.
	 */
	public void showToast(final CharSequence msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(instance, msg, Toast.LENGTH_LONG).show();
			}
		});
	}

	public synchronized Session getCredentials() {
		return credentials;
	}

	/**
	 * Clears the stored credentials and returns to the start screen
	 */
	public synchronized void logout() {

		Log.i(App.class.getSimpleName(), "logout");
		clearCredentials();
		// NEW_TASK with CLEAR_TASK empties the existing back stack, so StartActivity becomes the
		// only screen. The session field is not cleared here.
		Intent i = new Intent(getApplicationContext(), StartActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);

	}

	/**
	 * The session is stored and its first corporate selected, when there is one. serverTime is in
	 * seconds and is multiplied by 1000L, which forces long arithmetic, to build the Date. The
	 * orders are then reset so that only this session's keys remain, each mapped to a null
	 * placeholder until addCurrentOrder supplies the order.
	 */
	public synchronized void login(LoginResult session) {
		Log.i(App.class.getSimpleName(), "login");
		this.session = session;
		if (!this.session.corporates.isEmpty()) {
			currentCorporate = this.session.corporates.get(0);
		}
		DateHelper.syncServerTime(new Date(session.serverTime * 1000L));
		currentOrders.clear();
		credentials.login = session.userLogin;
		for (GeoPoint key : this.session.orderKeys) {
			currentOrders.put(key, null);
		}
	}
	
	/**
	 * The method is synchronized, so concurrent first calls create a single tracker from the
	 * analytics_id resource.
	 */
	public synchronized Tracker getAnalyticsTracker() {
		if (analyticsTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analyticsTracker = analytics.newTracker(getResources().getString(R.string.analytics_id));
		}
		return analyticsTracker;
	}

	/**
	 * Restarts through the package's launch intent; CLEAR_TOP removes the activities above it if
	 * it is already in the stack.
	 */
	public void restartApp() {

		Log.e(App.class.getSimpleName(), "restart");
		Intent i = getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(getBaseContext().getPackageName());
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	public String getUserLogin() {
		return session != null ? session.userLogin : "";
	}

	public String getUserPassword() {
		return session != null ? session.userPassword : "";
	}

	/**
	 * Before login all three getters return "", so this is false.
	 */
	public boolean isUserDataComplete() {
		return !getInstance().getUserLogin().isEmpty() && !getInstance().getUserPassword().isEmpty() && !getInstance().getUserEmail().isEmpty();
	}

	public String getUserEmail() {
		return session != null ? session.userEmail : "";
	}

	public void setUserEmail(String userEmail) {
		if (session != null) {
			session.userEmail = userEmail;
		}
	}

	public void setUserLogin(String userLogin) {
		if (session != null) {
			session.userLogin = userLogin;
		}
	}

	public void setUserPassword(String userPassword) {
		if (session != null) {
			session.userPassword = userPassword;
		}
	}

	/**
	 * Unlike the other string getters, this returns null rather than "" when there is no session.
	 */
	public String getSessionToken() {
		return session != null ? session.sessionToken : null;
	}

	public String getAddressSearchUrl() {
		return session != null ? session.getAddressSearchUrl() : "";
	}

	public void setSessionData(String sessionToken, boolean termsAccepted) {
		if (session != null) {
			session.sessionToken = sessionToken;
			session.termsAccepted = termsAccepted;
		}
	}

	public boolean isTermsAccepted() {
		return session != null && session.termsAccepted;
	}

	/**
	 * Returns 0 without a session, which getMode does not use; getMode returns 1 in that case.
	 */
	public int getSessionState() {
		return session == null ? 0 : session.getStatus();
	}

	public boolean isSensorOrientationEnabled() {
		return getResources().getBoolean(R.bool.screen_orientation_sensor_enabled);
	}

	public boolean isTestDataEnabled() {
		return getResources().getBoolean(R.bool.restricted_polygons_test_data_enabled);
	}

	public boolean isSmsRegistrationEnabled() {
		return getResources().getBoolean(R.bool.sms_registration_enabled);
	}

	public void setSessionState(int state) {
		if (session != null) {
			session.setStatus(state);
		}
	}

	public String getPhonePrefix() {
		return getResources().getString(R.string.phone_number_prefix);
	}

	/**
	 * The context must be an Activity, because it is cast to one to become the dialog's owner. If
	 * a dialog already exists and its owner is alive, the call does nothing. The dialog cannot be
	 * cancelled, so the user leaves it through its button.
	 */
	public void showActualizationDialog(Context context) {

		// A dialog left by a destroyed screen is replaced, as its dismissal never comes.
		if (actualizationDialog == null || actualizationDialog.getOwnerActivity().isDestroyed()) {
			actualizationDialog = new MessageDialog(context, getString(R.string.actualization_required), getString(R.string.actualization_required_msg));
			actualizationDialog.setOwnerActivity((Activity) context);
			actualizationDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens the app's store details page, identified by this package name, in a
					// new task.
					Intent goToMarket = new Intent(Intent.ACTION_VIEW)
							.setData(Uri.parse("market://details?id=" + getApplicationContext().getPackageName()));
					goToMarket.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(goToMarket);
				}
			});
			actualizationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					actualizationDialog = null;
				}
			});
			actualizationDialog.setCancelable(false);
			actualizationDialog.show();
		}
	}

	public String getOrderSummaryMessage() {
		return currentCorporate == null ? "" : currentCorporate.getOrderSummaryMessage();
	}

	/**
	 * Returns the first option marked selected; null when there is no corporate or no option is
	 * selected.
	 */
	public ServiceOption getDefaultServiceOption() {
		ArrayList<ServiceOption> options = getServiceOptions();
		if (options != null) {
			for (ServiceOption option : options) {
				if (option.selected) {
					return option;
				}
			}
		}
		return null;
	}

	public ArrayList<ServiceOption> getServiceOptions() {
		// Returns a new list, so callers can add or remove options without changing the
		// corporate's own list.
		return currentCorporate != null ? new ArrayList<ServiceOption>(currentCorporate.services) : null;
	}

	public ArrayList<SavedItem> getSavedItems() {
		return session != null ? session.savedItems : null;
	}

	/**
	 * Returns the first saved item whose title equals label exactly; null for an empty label or no
	 * session.
	 */
	public SavedItem findSavedItem(String label) {
		SavedItem item;
		if (session == null || TextUtils.isEmpty(label))
			return null;
		for (int i = 0; i < session.savedItems.size(); i++) {
			item = session.savedItems.get(i);
			if (label.equals(item.title)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Reads the first corporate of the session, not currentCorporate; getPaymentApiUrl and
	 * getPaymentApiSecret do the same with vehicle and company.
	 */
	public String getPaymentApiKey() {

		if (session.corporates.size() > 0 && session.corporates.get(0) != null)
			return session.corporates.get(0).serviceName;
		else
			return null;
	}

	/**
	 * Matches mode against the licence and returns that corporate's email; null when none matches
	 * or there is no session.
	 */
	public String getCorporateNameById(long license) {
		List<AppConfig> corporates = getCorporateList();
		for (AppConfig corporate : corporates) {
			if (corporate.mode == license)
				return corporate.email;
		}
		return null;
	}

	public String getPaymentApiUrl() {

		if (session.corporates.size() > 0 && session.corporates.get(0) != null)
			return session.corporates.get(0).vehicle;
		else
			return null;
	}

	public String getPaymentApiSecret() {

		if (session.corporates.size() > 0 && session.corporates.get(0) != null)
			return session.corporates.get(0).company;
		else
			return null;
	}

	public String getFixyTitle() {
		return currentCorporate != null ? currentCorporate.getFixyTitle() : "Fixy";
	}

	/**
	 * A zero from the corporate counts as unset. Example: a corporate value of 0 gives 1.1, and a
	 * value of 1.5 gives 1.5. The max, price and time multipliers below follow the same rule with
	 * defaults 1.3, 1.2 and 1.2.
	 */
	public float getFixyPriceMultiplierMin() {
		float multiplier = 0;
		if (currentCorporate != null) {
			multiplier = currentCorporate.getFixyPriceMultiplierMin();
		}
		return multiplier == 0 ? 1.1f : multiplier;
	}

	public float getFixyPriceMultiplierMax() {
		float multiplier = 0;
		if (currentCorporate != null) {
			multiplier = currentCorporate.getFixyPriceMultiplierMax();
		}
		return multiplier == 0 ? 1.3f : multiplier;
	}

	public float getPriceMultiplier() {
		float multiplier = 0;
		if (currentCorporate != null) {
			multiplier = currentCorporate.getPriceMultiplier();
		}
		return multiplier == 0 ? 1.2f : multiplier;
	}

	public float getTimeMultiplier() {
		float multiplier = 0;
		if (currentCorporate != null) {
			multiplier = currentCorporate.getTimeMultiplier();
		}
		return multiplier == 0 ? 1.2f : multiplier;
	}

	/**
	 * True if at least one of the shopping, medicines, parcel or premium flags is enabled.
	 */
	public boolean isAnyServiceEnabled() {
		return (isServiceShoppingEnabled() || isServiceMedicinesEnabled() || isServiceParcelEnabled() || isServicePremiumEnabled());
	}

	public boolean isServicePremiumEnabled() {
		// Flags of this shape are false without a corporate; asap ordering, destination address,
		// calling the company, the Fixy constraint, order history, taxi simulation results and
		// user location updates default to true instead.
		return currentCorporate == null ? false : currentCorporate.getServicePremiumEnabled() != 0;
	}

	public boolean isServiceMedicinesEnabled() {
		return currentCorporate == null ? false : currentCorporate.getServiceMedicinesEnabled() != 0;
	}

	public boolean isServiceParcelEnabled() {
		return currentCorporate == null ? false : currentCorporate.getServiceParcelEnabled() != 0;
	}

	public boolean isBillsEnabled() {
		return currentCorporate == null ? false : currentCorporate.getBillsEnabled() != 0;
	}

	public boolean isServiceShoppingEnabled() {
		return currentCorporate == null ? false : currentCorporate.getServiceShoppingEnabled() != 0;
	}

	public boolean isPriceGuaranteedAlways() {
		return currentCorporate == null ? false : currentCorporate.getPriceGuaranteedAlways() != 0;
	}

	public boolean isPriceGuaranteedWhenAddressesAccurate() {
		return currentCorporate == null ? false : currentCorporate.getPriceGuaranteedWhenAddressesAccurate() != 0;
	}

	public boolean isUberEnabled() {
		return currentCorporate == null ? false : currentCorporate.getUberEnabled() != 0;
	}

	public boolean isAsapOrderEnabled() {
		return currentCorporate == null ? true : currentCorporate.getAsapOrderEnabled() != 0;
	}

	public boolean isDestinationAddressEnabled() {
		return currentCorporate == null ? true : currentCorporate.getDestinationAddressEnabled() != 0;
	}

	public boolean isDestinationAddressRequired() {
		return currentCorporate == null ? false : currentCorporate.getDestinationAddressRequired() != 0;
	}

	public boolean isCallToDriverEnabled() {
		return currentCorporate == null ? false : currentCorporate.getCallToDriverEnabled() != 0;
	}

	public boolean isCallToCompanyEnabled() {
		return currentCorporate == null ? true : currentCorporate.getCallToCompanyEnabled() != 0;
	}

	public boolean isFixyConstraintEnabled() {
		return currentCorporate == null ? true : currentCorporate.getFixyConstraint() != 0;
	}

	public boolean isFixyEnabled() {
		return currentCorporate == null ? false : currentCorporate.getFixyEnabled() != 0;
	}

	public boolean isPatersonTaxiEnabled() {
		return currentCorporate == null ? false : currentCorporate.getPatersonTaxiEnabled() != 0;
	}

	public boolean isPaymentMethodEspagoEnabled() {
		return currentCorporate == null ? false : currentCorporate.getPaymentMethodEspagoEnabled() != 0;
	}

	public boolean isVoucherAccountsEnabled() {
		return currentCorporate == null ? false : currentCorporate.getPaymentMethodVoucherEnabled() != 0;
	}

	public boolean isDiscountEnabled() {
		return currentCorporate == null ? false : currentCorporate.getDiscountEnabled() != 0;
	}

	public boolean isHistoryOrdersEnabled() {
		return currentCorporate == null ? true : currentCorporate.getHistoryOrdersEnabled() != 0;
	}

	public boolean isHotelModeEnabled() {
		return getResources().getBoolean(R.bool.hotel_mode_enabled);
	}

	public boolean isSupported() {
		return true;
	}

	public boolean isDriverRecommendationEnabled() {
		return getResources().getBoolean(R.bool.driver_recommendation_enabled);
	}

	public boolean isAdditionalOptionSimpleBlockShown(){
		return currentCorporate != null && currentCorporate.getShowAdditionalOptionSimpleBlock() != 0;
	}

	/**
	 * The id is ANDROID_ID followed by manufacturer, model, CPU ABI and device name, with the
	 * serial appended on SDK 9 and later. It is returned unhashed, so its length varies from
	 * device to device.
	 */
	public String getDeviceIdentifier() {

		String deviceId = android.provider.Settings.Secure.getString(getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID);

		deviceId = deviceId + android.os.Build.MANUFACTURER + android.os.Build.MODEL + android.os.Build.CPU_ABI
				+ android.os.Build.DEVICE;

		if (android.os.Build.VERSION.SDK_INT >= 9) {
			deviceId = deviceId + android.os.Build.SERIAL;
		}
		return deviceId;
	}

	public HashMap<GeoPoint, Order> getCurrentOrders() {
		return currentOrders;
	}

	/**
	 * Duplicates are found by comparing latitude and longitude values while walking the keys. A
	 * match stores the order only if the existing value is a null placeholder, so an order already
	 * stored is never overwritten. Example: login seeds (12, 5) with null, the first
	 * addCurrentOrder for (12, 5) fills it, and a second call is ignored.
	 */
	public void addCurrentOrder(GeoPoint key, Order order) {
		boolean isDuplicate = false;
		Iterator<GeoPoint> keys = currentOrders.keySet().iterator();
		GeoPoint currentKey;
		while (keys.hasNext()) {
			currentKey = keys.next();
			if (key.longitude == currentKey.longitude && key.latitude == currentKey.latitude) {
				isDuplicate = true;
				// The log labels latitude as the order id and longitude as the licence, and it is
				// written for every match, including one that fills a placeholder.
				Log.e(App.class.getSimpleName(), "addToCurrentOrders failed to duplicate orderId = " + key.latitude + " for license = " + key.longitude + " size " + currentOrders.keySet().size());
				if (currentOrders.get(currentKey) == null) {
					currentOrders.put(key, order);
				}
				break;
			}
		}

		if (!isDuplicate) {
			currentOrders.put(key, order);
		}
	}

	/**
	 * Null placeholders are skipped, so orders that have not yet loaded are not counted;
	 * countOrdersInProgress does the same.
	 */
	public int countPendingOrders() {
		int count = 0;
		for (Order order : currentOrders.values()) {

			if (order != null && order.isPending()) {
				count++;
			}
		}
		return count;
	}

	public int countOrdersInProgress() {
		int count = 0;
		for (Order order : currentOrders.values()) {

			if (order != null && order.isInProgress()) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Without a session the app is relaunched through restartApp.
	 */
	public void ensureSession() {
		if (session == null) {
			restartApp();
		}
	}

	public String getLastEspagoClientId() {
		return preferences.getString("SHARED_PREF_LAST_ESPAGO_CLIENT_ID", "");
	}

	public void saveLastEspagoClientId(String id) {
		SharedPreferences.Editor pe = preferences.edit();
		pe.putString("SHARED_PREF_LAST_ESPAGO_CLIENT_ID", id);
		pe.apply();
	}

	public void setNewAddressSelectionInfo(boolean state) {
		SharedPreferences.Editor pe = preferences.edit();
		pe.putBoolean("SHARED_PREF_NEW_ADDRESS_SELECTION_INFO", state);
		pe.apply();
	}

	public boolean isNewAddressSelectionInfo() {
		return preferences.getBoolean("SHARED_PREF_NEW_ADDRESS_SELECTION_INFO", false);
	}

	/**
	 * Items are unique by title. Because findSavedItem returns null for an empty title, items with
	 * an empty title are always added, even repeatedly.
	 */
	public void addSavedItem(SavedItem saved) {
		if (session == null) {
			return;
		}
		SavedItem item = findSavedItem(saved.title);
		if (item == null) {
			session.savedItems.add(saved);
		}
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * Removes the stored item whose title matches, which may be a different object from the
	 * argument.
	 */
	public void removeSavedItem(SavedItem saved) {
		if (session == null) {
			return;
		}
		SavedItem item = findSavedItem(saved.title);
		if (item != null) {
			session.savedItems.remove(item);
		}
	}

	public String getHotelModePin() {
		return currentCorporate == null ? "1111" : currentCorporate.getHotelModePin();
	}

	public ArrayList<Address2> getHotelAddresses() {
		return session == null ? null : session.hotelAddresses;
	}

	/**
	 * Decodes the JSON written by saveHotelAddress; returns null when nothing has been saved.
	 */
	public Address2 getSavedHotelAddress() {
		Address2 address = null;
		String jsonStub = preferences.getString("SHARED_PREF_HOTEL_ADDRESS", null);
		if (jsonStub != null) {
			Gson gson = new Gson();
			address = gson.fromJson(jsonStub, Address2.class);
		}
		return address;
	}

	public void setFallbackCorporate(AppConfig currentCorporate) {
		this.fallbackCorporate = currentCorporate;
	}

	public void saveHotelAddress(Address2 addr) {
		SharedPreferences.Editor pe = preferences.edit();
		// Writing a null string removes the key in SharedPreferences, so saving null makes
		// getSavedHotelAddress return null.
		String value = addr == null ? null : new Gson().toJson(addr);
		pe.putString("SHARED_PREF_HOTEL_ADDRESS", value);
		pe.apply();
	}

	/**
	 * Duplicates are detected with Address2 equals through contains.
	 */
	public void addHotelAddress(Address2 addr) {
		if (session == null) {
			return;
		}
		if (!session.hotelAddresses.contains(addr)) {
			session.hotelAddresses.add(addr);
		}
	}

	public void removeHotelAddress(Address2 addr) {
		if (session == null) {
			return;
		}
		session.hotelAddresses.remove(addr);
	}

	public String getServiceParcelMessage() {
		return currentCorporate == null ? "" : currentCorporate.getServiceParcelMessage();
	}

	public String getCurrencySymbol() {
		return currentCorporate == null ? "pln" : currentCorporate.getPriceCurrency();
	}

	/**
	 * Example: session status 3 with a local mode of 2 returns 2; status 2 returns 2; no session
	 * returns 1.
	 */
	public int getMode() {
		int status = session == null ? 1 : session.getStatus();
		// status 3 defers to the locally chosen mode
		if (status == 3) {
			status = mode;
		}
		return status;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public Coordinates getCorporateCoordinates() {
		return currentCorporate == null ? null : new Coordinates(currentCorporate.priceMultiplier, currentCorporate.timeMultiplier);
	}

	public List<RestrictedPolygon> getCityPolygons() {
		return cityPolygons;
	}

	public void setCityPolygons(List<RestrictedPolygon> cityPolygons) {
		this.cityPolygons = cityPolygons;
	}

	public boolean isRestricted() {
		return restricted;
	}

	public void setRestricted(boolean restricted) {
		this.restricted = restricted;
	}

	public boolean isNoGpsDialogEnabled() {
		return currentCorporate == null ? false : currentCorporate.getNoGpsDialogEnabled() != 0;
	}

	public boolean isStopMonitoringWhenOrderOnStock() {
		return currentCorporate == null ? false : currentCorporate.getStopMonitoringWhenOrderOnStock() != 0;
	}

	public boolean isTaxiSimulationResultsShown() {
		return currentCorporate == null ? true : currentCorporate.getShowTaxiSimulationResults() != 0;
	}

	/**
	 * Returns the stored phone only while a session exists, even though the credentials are loaded
	 * without one.
	 */
	public String getLoginPhone() {
		if (session != null) {
			return getCredentials().phone;
		}
		return "";
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public boolean isLoading() {
		return loading;
	}

	public int getCorporateLicence() {
		return corporateLicence;
	}

	public long getCurrentCorporateLicence() {
		return currentCorporate != null ? currentCorporate.mode : 0L;
	}

	/**
	 * Any failure to read the app_id resource yields 0.
	 */
	public int getAppId() {
		int appId = 0;
		try {
			appId = getResources().getInteger(R.integer.app_id);
		} catch (Exception e) {
		}
		return appId;
	}

	public void setDriverFlow(boolean set) {
		driverFlow = set;
	}

	public boolean isDriverFlow() {
		return driverFlow;
	}

	public boolean isPickupDateHidden() {
		return currentCorporate == null ? false : currentCorporate.getHidePickupDate() != 0;
	}

	public ArrayList<AppConfig> getCorporateList(){
		if(session != null){
			return session.corporates;
		} else {
			return new ArrayList<AppConfig>();
		}
	}

	/**
	 * Unlike the multipliers, a zero from the corporate is returned as it is; the 500 default
	 * applies only when there is no corporate. getMaxDistFromCityCenterToOrder works the same way
	 * with 50000.
	 */
	public float getMaxEstimatedPrice() {
		float price = 500.0f;
		if(currentCorporate!=null){
			price = currentCorporate.getMaxEstimatedPrice();
		}
		return price;
	}

	public int getMaxDistFromCityCenterToOrder() {
		int distance = 50000;
		if(currentCorporate!=null){
			distance = currentCorporate.getMaxDistFromCityCenterToOrder();
		}
		return distance;
	}

	public int getReverseGeocoderType(){
		return currentCorporate != null ? currentCorporate.getReverseGeocoderType() : 2;
	}

	public String getServicePremiumMessage(){
		return currentCorporate!= null ? currentCorporate.getServicePremiumMessage() : "";
	}

	public String getInfoMessage(){
		return currentCorporate!= null ? currentCorporate.getInfoMessage() : "";
	}

	public boolean isPhonePrefixShown(){
		return getResources().getInteger(R.integer.show_phone_number_prefix) != 0;
	}

	/**
	 * A zero or a missing corporate gives 15 * 60 = 900 seconds.
	 */
	public int getMinPickupAdvanceTime() {
		int sec = 0;
		if (currentCorporate != null) {
			sec = currentCorporate.getMinPickupAdvanceTime();
		}
		return sec == 0 ? 15 * 60 : sec;
	}

	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}

	public void setOrderStatusChanged(boolean orderStatusChanged) {
		this.orderStatusChanged = orderStatusChanged;
	}

	public boolean isEnterEndAddressToSeePriceShown(){
		return currentCorporate == null ? false : currentCorporate.getShowEnterEndAddressToSeePrice() != 0;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public String getHereApiCode(){
		return currentCorporate != null ? currentCorporate.getHereApiCode() : "";
	}

	public String getHereApiId(){
		return currentCorporate != null ? currentCorporate.getHereApiId() : "";
	}

	/**
	 * Without a corporate the defaults are 50000 here, 100 for the minimum length and 1209600 for
	 * the maximum pickup advance time.
	 */
	public int getMaxOrderLength() {
		return currentCorporate != null ? currentCorporate.getMaxOrderLength() : 50000;
	}

	public int getMinOrderLength(){
		return currentCorporate != null ? currentCorporate.getMinOrderLength() : 100;
	}

	public int getMaxPickupAdvanceTime(){
		return currentCorporate != null ? currentCorporate.getMaxPickupAdvanceTime() : 1209600;
	}

	/**
	 * Without a corporate a fixed Polish-first language list is returned, suitable for an
	 * Accept-Language header.
	 */
	public String getAcceptLanguage() {
		return currentCorporate != null ? currentCorporate.getHereAutocompleteLanguage() :"pl-PL,pl;q=0.9,en-US;q=0.8,en;q=0.7";
	}

	public int getSearchMode(){
		return currentCorporate != null ? currentCorporate.getGeocoderType() : 2;
	}

	public String getCorporatesCatalogUrl() {
		return currentCorporate != null ? currentCorporate.getCorporatesCatalogUrl() : "";
	}

	public String getCityGeocoderUrl() {
		return currentCorporate != null ? currentCorporate.getCityGeocoderUrl() : "";
	}

	public String getCorporatePhone() {
		return currentCorporate != null ? currentCorporate.phone : null;
	}

	public boolean isInternalTestMode(){
		return currentCorporate != null && currentCorporate.getInternalTestMode() != 0;
	}

	/**
	 * Defaults to true when there is no corporate, and otherwise follows the corporate's nonzero
	 * flag.
	 */
	public boolean isUserLocationUpdateEnabled(){
		return currentCorporate == null || currentCorporate.getUpdateUserLocation() != 0;
	}
}
