package com.quanenor.tma.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.quanenor.tma.lomzampt.R;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.model.Address2;
import app.model.NameValue;
import stubs.backend.BackendServer;
import stubs.company.CompanyServer;
import stubs.geocoder.GeocoderServer;

/** Logs in to the stand-ins and uses the order screens as a user does. */
final class OrderScreens {
    /** The backend's user: company 1001 in Warszawa takes their saved card and vouchers. */
    static final String PHONE = "48500100200";

    private OrderScreens() {
    }

    /** Starts the stand-ins with no orders anywhere: the company's and the user's list are empty. */
    static CompanyServer reset(String phone) {
        // The geocoder is started before any screen needs addresses resolved.
        GeocoderServer.startDefault();
        // JsonObject.add replaces an existing member, so a list left over from an earlier test is
        // dropped, not appended to.
        BackendServer.startDefault().user(phone).add("orderKeys", new JsonArray());
        CompanyServer.startDefault().forgetOrders();
        return CompanyServer.startDefault();
    }

    /** Puts a company order on the user's list on the backend, as the app does after placing it. */
    static void register(String phone, long orderId) {
        BackendServer.startDefault().user(phone).getAsJsonArray("orderKeys")
                .add(JsonParser.parseString("{latitude:" + orderId + ",longitude:1001}"));
    }

    /** Logs in with the home screen of the mode (1 or 2) and the company settings given as key, value pairs. */
    static void logIn(String phone, int mode, String... settings) {
        // The password is read from the backend user, so that user must already exist.
        ScreenSupport.signIn(phone, BackendServer.startDefault().user(phone).get("password").getAsString(), result -> {
            result.setStatus(mode);
            // Settings are read in key, value pairs. An odd count throws on the last key.
            for (int i = 0; i < settings.length; i += 2) {
                NameValue setting = new NameValue();
                setting.key = settings[i];
                setting.value = settings[i + 1];
                // Every setting goes to the first corporate's list; a result with no corporate
                // throws here.
                result.corporates.get(0).addresses.add(setting);
            }
        });
    }

    static Address2 address(String street, String number, double lat, double lng) {
        Address2 address = new Address2();
        address.label = "Warszawa";
        address.street = street;
        address.houseNumber = number;
        address.latitude = lat;
        address.longitude = lng;
        return address;
    }

    /** Taps an address field and answers the address screen it opens with the address. */
    static void pick(Activity activity, int viewId, Address2 address) {
        activity.findViewById(viewId).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // This answers the request the tap started. If the tap started none, request is null and
        // this throws.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("address", address));
    }

    /** Lets the screens' clock run on, e.g. to their next status poll. */
    static void later(int seconds) {
        // idleFor moves the paused main looper's clock forward and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static Dialog dialog() {
        // This is null until a dialog has been shown, and the helpers below then throw.
        return ShadowDialog.getLatestDialog();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shows(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** What the latest message dialog says: its message, or its title when it has none. */
    static String message() {
        TextView message = dialog().findViewById(R.id.message_dialog_message_tv);
        // A hidden message view means the dialog carries only its title text.
        return message.getVisibility() == View.VISIBLE ? message.getText().toString()
                : ((TextView) dialog().findViewById(R.id.message_dialog_text_tv)).getText().toString();
    }

    /** The state the order status dialog shows. */
    static String state() {
        return ((TextView) dialog().findViewById(R.id.order_status_tv)).getText().toString();
    }

    /** Types into the latest input dialog and confirms it. */
    static void enter(String text) {
        ((EditText) dialog().findViewById(R.id.dialog_input_et)).setText(text);
        // Confirms the dialog that is latest after typing, which is assumed to still be the input
        // dialog.
        dialog().findViewById(R.id.dialog_ok_btn).performClick();
    }
}
