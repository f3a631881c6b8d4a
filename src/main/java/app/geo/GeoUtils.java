/*
 * Stateless static helpers cover a blocking bitmap download, a flat-angle bearing and an
 * ellipsoidal distance between coordinates, price rounding and formatting, card-number grouping,
 * short-code and e-mail checks, address-code stripping, and order validation. Most price helpers
 * follow one rule: round to cents, then print values of 50 or more without decimals. Several
 * helpers read multipliers, corporate coordinates and distance limits from the App singleton, so
 * their output follows its current values. validateOrder ties the geometry to those settings by
 * running distanceMeters against the configured limits.
 */
package app.geo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import app.protocol.model.Order;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GeoUtils {

    /**
     * Performs a blocking GET on the calling thread and decodes the body as a bitmap. Returns null
     * when the status is 400 or higher, when the URL is malformed or any IOException occurs (the
     * trace is printed and swallowed), or when BitmapFactory cannot decode the bytes. The finally
     * block disconnects on every path.
     */
    public static Bitmap downloadBitmap(String url) {

        Bitmap bitmap = null;
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("GET");
            con.connect();

            if (con.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                InputStream is = new BufferedInputStream(con.getInputStream());
                bitmap = BitmapFactory.decodeStream(is);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        return bitmap;
    }

    /**
     * Compute bearing (in degrees) between two given points.
     */
    public static Float bearing(LatLng a, LatLng b) {

        // A null for either point yields a null bearing instead of throwing, so callers must check
        // the Float before unboxing it.
        if (a == null || b == null) {
            return null;
        }

        // Latitude and longitude differences are treated as flat x/y offsets with no latitude
        // correction, so the angle is planar rather than a great-circle bearing.
        double dLat = b.getLatitude() - a.getLatitude();
        double dLon = b.getLongitude() - a.getLongitude();
        // atan2 takes (dLon, dLat), so due north is 0 before the offset: b one degree north of a
        // gives 0 + 90 = 90, and one degree east gives 90 + 90 = 180. Results run from -90 to 270
        // and are not normalised.
        double atan = Math.atan2(dLon, dLat);
        return (float) Math.toDegrees(atan) + 90.0f;
    }

    /**
     * Get distance (in meters) between two given points.
     */
    public static int distanceMeters(double lat1, double lon1, double lat2, double lon2) {

        double a = 6378137, b = 6356752.3142,  f = 1/298.257223563;  // WGS-84 (ellipsoidal model of the earth)
        // This is Vincenty's inverse formula: L is the longitude difference in radians, and U1 and
        // U2 are the reduced latitudes on the ellipsoid.
        double L = (lon2 - lon1) * (Math.PI/180);
        double U1 = Math.atan((1-f) * Math.tan(lat1 * (Math.PI/180)));
        double U2 = Math.atan((1-f) * Math.tan(lat2 * (Math.PI/180)));
        double sinU1 = Math.sin(U1), cosU1 = Math.cos(U1);
        double sinU2 = Math.sin(U2), cosU2 = Math.cos(U2);

        double lambda = L;
        double lambdaP;
        double sinλ;
        double cosλ;
        double sinσ;
        double cosσ;
        double σ = 0;
        double sinα;
        double cos2α;
        double cos2σm;
        double A;
        double B;
        double Δσ = 0;
        int iterations = 0;

        // lambda is refined until its relative change drops below 1e-12 or 20 passes have run,
        // after which the last estimate is used without any signal. For identical points lambda
        // stays 0, the ratio is 0/0 = NaN, the comparison is false, and the loop ends after one
        // pass.
        do {
            sinλ = Math.sin(lambda);
            cosλ = Math.cos(lambda);
            sinσ = Math.sqrt((cosU2*sinλ) * (cosU2*sinλ) + (cosU1*sinU2 - sinU1*cosU2*cosλ) * (cosU1*sinU2 - sinU1*cosU2*cosλ));
            cosσ = sinU1*sinU2 + cosU1*cosU2*cosλ;
            σ = Math.atan2(sinσ, cosσ);
            // Coincident points give sinσ = 0 and lines along the equator give cos2α = 0; each
            // guard substitutes 0 to avoid dividing by zero.
            sinα = (sinσ==0) ? 0: cosU1 * cosU2 * sinλ / sinσ;
            cos2α = 1 - sinα*sinα;
            cos2σm = (cos2α==0) ? 0: cosσ - 2*sinU1*sinU2/cos2α;
            double sqrCos2σm = cos2σm*cos2σm;
            double sqrSinσ = sinσ*sinσ;

            double C = f/16*cos2α * (4+f*(4-3*cos2α));
            double u2 = cos2α * (a*a-b*b) / (b*b);
            A = 1 + u2/16384 * (4096+u2*(-768+u2*(320-175*u2)));
            B = u2/1024 * (256+u2*(-128+u2*(74-47*u2)));

            Δσ = B*sinσ*(cos2σm+B/4*(cosσ*(-1+2*cos2σm*cos2σm)-(B/6*cos2σm*(-3+4*sqrSinσ)*(-3+4*sqrCos2σm))));
            lambdaP = lambda;
            lambda = L + (1-C) * f * sinα * (σ + C*sinσ*(cos2σm+C*cosσ*(-1+2*sqrCos2σm)));
        } while (Math.abs((lambda-lambdaP)/lambda) > 1e-12 && ++iterations<20 );

        // This is the geodesic length in meters. The int cast truncates toward zero, so 1234.9
        // becomes 1234, and identical points give σ = 0 and so 0.
        double s = b*A*(σ-Δσ);
        return (int)s;
    }

    public static String formatRoundedPrice(double price) {
        // Rounding happens before the format is chosen, so 49.996 becomes 50.0 and prints as "50",
        // not "50.00". String.format uses the default locale, so the decimal separator may be a
        // comma.
        price = (double) Math.round(price*100)/100;
        if(price<50)
            return String.format("%.2f", price);
        else
            return String.format("%.0f", price);
    }

    public static String formatConvertedPrice(double price, double priceMultiplier) {
        // The 50 threshold is tested on the converted, already cent-rounded value, not on the
        // input.
        price = convertPrice(price, priceMultiplier);
        if(price<50)
            return String.format("%.2f", price);
        else
            return String.format("%.0f", price);
    }

    /**
     * A multiplier of 0 means "use the Fixy minimum". The result is always rounded to cents, so
     * 10.005 * 1.23 gives 12.31.
     */
    public static double convertPrice(double price, double priceMultiplier){
        if (priceMultiplier == 0)
            priceMultiplier = App.getInstance().getFixyPriceMultiplierMin();

        // A multiplier of 1 skips the multiplication, but the cent rounding below still runs.
        if (priceMultiplier != 1)
            price *= priceMultiplier;

        // Math.round rounds halves upward and returns a long, which is widened to double before
        // the division by 100.
        return (double) Math.round(price*100)/100;
    }

    public static String formatPriceDisplay(double price) {
        return formatPriceWithRate(price, false);
    }

    /**
     * Shows a single price when the time multiplier is 1, or in Uber mode when no alternate
     * price is asked for. Otherwise it shows "price - price*timeMultiplier". The range collapses to
     * one value when both round to the same cent.
     */
    public static String formatPriceWithRate(double price, boolean showAlternatePredefinedPrice) {
        double timeMultiplier = App.getInstance().getTimeMultiplier();
        // This single-price branch neither rounds nor applies the 50 threshold, so 75.5 prints as
        // "75.50".
        if (timeMultiplier == 1 || (App.getInstance().isUberEnabled() && !showAlternatePredefinedPrice)) {
            return String.format("%.2f", price);
        } else {
            double firstPrice = (double) Math.round(price * 100) / 100;
            // With price 40 and timeMultiplier 1.5 this gives 40.00 and 60.00, and because the
            // lower value is under 50 the result is "40.00 - 60.00".
            double secondPrice = (double) Math.round(price * timeMultiplier * 100) / 100;

            if(firstPrice == secondPrice) {
                if (firstPrice < 50)
                    return String.format("%.2f", firstPrice);
                else
                    return String.format("%.0f", firstPrice);
            }else {
                if(firstPrice<50)
                    return String.format("%.2f - %.2f", firstPrice, secondPrice);
                else
                    return String.format("%.0f - %.0f", firstPrice, secondPrice);
            }
        }
    }

    /**
     * A maxMultiplier of 0 falls back to the Fixy maximum multiplier. The decimals are chosen by
     * the lower price only, so 45 and 60 give "45.00 - 60.00".
     */
    public static String formatPriceRange(double price, double maxMultiplier) {

        if (maxMultiplier == 0) {
            maxMultiplier = App.getInstance().getFixyPriceMultiplierMax();
        }
        double firstPrice = (double) Math.round(price*100)/100;
        // The unrounded price is multiplied and then rounded, so the upper bound is not derived
        // from the rounded lower bound.
        double secondPrice = (double) Math.round(price*maxMultiplier*100)/100;

        // Equal bounds, as with a price of 0 or a multiplier of 1, collapse to a single value.
        if(firstPrice == secondPrice) {
            if (firstPrice < 50)
                return String.format("%.2f", firstPrice);
            else
                return String.format("%.0f", firstPrice);
        }

        if(firstPrice<50)
            return String.format("%.2f - %.2f", firstPrice, secondPrice);
        else
            return String.format("%.0f - %.0f", firstPrice, secondPrice);
    }

    public static String formatCardNumber(String cardNumber) {
        String result = "";
        for (int i = 0; i < cardNumber.length(); i++) {
            result += cardNumber.charAt(i);
            // Dashes follow only indexes 3, 7 and 11, because i < 15 excludes later positions.
            // "1234567812345678" becomes "1234-5678-1234-5678", "12345" becomes "1234-5", and
            // characters past the sixteenth get no further dashes.
            if ((i + 1) % 4 == 0 && i < 15)
                result += "-";
        }
        return result;
    }

    public static Pair<Long, Long> computeAmountPair(long amount) {

        // The pair holds the original amount first and the amount times App's price multiplier,
        // rounded to a whole unit, second; 1000 at 1.25 gives (1000, 1250).
        long multiplied = (int) Math.round((double) amount * App.getInstance().getPriceMultiplier());
        return new Pair<>(amount, multiplied);
    }

    public static boolean containsDigit(String text) {
        // matches() must cover the whole string, and the dot does not match line terminators, so
        // any text containing a newline returns false even if it has a digit.
        return text.matches(".*\\d.*");
    }

    public static String stripAddressCode(String address) {

        // replace patterns of: 30-021
        String strippedAddress = address.replaceAll("[\\d]{2}-[\\d]{3}", "");
        // The first pattern matches two digits, a dash and three digits anywhere, even inside a
        // longer number, so "130-0215" loses "30-021" and leaves "15".
        strippedAddress = strippedAddress.trim();

        // replace lv prefix with codes of: lv1234, LV 1234, lv-1234, 1234.
        strippedAddress = strippedAddress.replaceAll("([Ll][Vv])?[- ]?\\d{4}", "");
        strippedAddress = strippedAddress.trim();

        return strippedAddress;
    }


    public static boolean isThreeDigitCode(String maybeUserCode) {

        // The check requires exactly three characters with at least one digit, not three digits,
        // so "a1b" passes and "abc" fails; a null argument throws.
        return !maybeUserCode.isEmpty() &&
                containsDigit(maybeUserCode) &&
                maybeUserCode.length() == 3;
    }

    public static boolean isShortCode(String maybeUserCode) {

        // One or two characters, at least one of them a digit: "7" and "x7" pass, while "" and
        // "xx" fail.
        return !maybeUserCode.isEmpty() &&
                (containsDigit(maybeUserCode) &&
                (maybeUserCode.length() == 2 || maybeUserCode.length() == 1));
    }


    public static boolean isSixteenDigitCode(String maybeTrackerCode) {

        // This uses the same digit rule at length 16, so letters mixed with a single digit still
        // pass.
        return !maybeTrackerCode.isEmpty() &&
                containsDigit(maybeTrackerCode) &&
                maybeTrackerCode.length() == 16;
    }

    public static boolean isFourDigitCode(String maybeCode) {
        // This uses the same rule at length 4, so "12ab" passes.
        return !maybeCode.isEmpty() &&
                containsDigit(maybeCode) &&
                maybeCode.length() == 4;
    }

    public static boolean isValidEmail(String target) {
        // An empty e-mail is accepted, the field is optional.
        if (target.isEmpty()) {
            return true;
        }
        // Non-empty text must match Android's EMAIL_ADDRESS pattern as a whole, so an address with
        // surrounding spaces fails.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Validate order, returns 0 if order is valid, otherwise the string resource id of the error.
     */
    public static int validateOrder(Order order, boolean checkDst) {

        // A missing order is reported as valid (0).
        if (order == null) {
            return 0;
        }

        // The checks run in a fixed order, and the first one that fails decides the returned
        // message.
        if (!order.toPickupPoint().isLocated()) {
            return R.string.start_address_is_incorrect;
        }

        if (checkDst) {
            if (!order.toDropoffPoint().isLocated()) {
                return R.string.destination_address_is_incorrect;
            }
        }

        // Only the pickup point is measured against the corporate coordinates, and this check is
        // skipped when App has none.
        if (App.getInstance().getCorporateCoordinates() != null) {
            double dist = GeoUtils.distanceMeters(order.toPickupPoint().latitude, order.toPickupPoint().longitude,
                    App.getInstance().getCorporateCoordinates().latitude,
                    App.getInstance().getCorporateCoordinates().longitude);
            if (dist > App.getInstance().getMaxDistFromCityCenterToOrder()) {
                return R.string.max_dist_from_city_center_to_order_exc;
            }
        }

        // The length check runs whenever a drop-off is located, even with checkDst false. With
        // checkDst false, an order whose drop-off is not located skips it and can pass on the
        // pickup alone.
        if (order.toDropoffPoint().isLocated()) {
            int dist = GeoUtils.distanceMeters(order.toPickupPoint().latitude, order.toPickupPoint().longitude,
                    order.toDropoffPoint().latitude, order.toDropoffPoint().longitude);
            // The trip length is compared with getMinOrderLength as the lower bound and getMaxOrderLength
            // as the upper bound.
            if (dist < App.getInstance().getMinOrderLength()) {
                return R.string.min_order_len_exc;
            }
            if (dist > App.getInstance().getMaxOrderLength()) {
                return R.string.max_order_len_exc;
            }
        }
        return 0;
    }

}
