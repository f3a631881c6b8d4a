package app.geo.currency;

import com.quanenor.tma.application.App;

/**
 * Formats prices and amounts followed by the current corporate's currency.
 */
public class CurrencyUtils {

    public static String getCurrency() {
        return App.getInstance().getCurrencySymbol();
    }

    /**
     * Appends the currency to an already formatted price, e.g. "12.50" gives "12.50 pln".
     */
    public static String formatPrice(String price) {
        return withCurrency(price, getCurrency());
    }

    public static String formatPrice(double price) {
        // Two decimals with the current corporate's symbol, e.g. 12.5 gives "12.50", a space and
        // the symbol.
        return formatAmountWithDecimals(price, 2);
    }

    public static String formatPrice(double price, String currency) {
        // String.format follows the default locale, so the decimal separator may be a comma.
        return withCurrency(String.format("%.2f", price), currency);
    }

    private static String withCurrency(String price, String currency) {
        return price + " " + currency;
    }

    /**
     * decimals builds the pattern, e.g. 3 gives "%.3f" and 1.23456 becomes "1.235".
     */
    public static String formatAmountWithDecimals(double amount, int decimals) {
        return formatPrice(String.format("%." + decimals + "f", amount));
    }
}
