package app.client.core.base.util.text;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for geocoder query text.
 */
public class QueryHelper {

	/**
	 * A run that starts with a digit, at the start or after a space or comma, up to the next space
	 * or comma; "Długa 12/3, Warsaw" gives "12/3".
	 */
	private static final Pattern HOUSE_NUMBER = Pattern.compile("(?:^|[\\s,])(\\d+[^\\s,]*)");

	/**
	 * URL-encodes the text as UTF-8; null gives "".
	 */
	public static String encode(String text) {
		if (text == null) {
			return "";
		}
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// The platform always supports UTF-8, so this branch is not reached.
			return text;
		}
	}

	/**
	 * Returns the first word that starts with a digit, e.g. "12a" in "Długa 12a", or null when the
	 * query has no house number.
	 */
	public static String parseHouseNumber(String text) {
		if (text == null) {
			return null;
		}
		Matcher matcher = HOUSE_NUMBER.matcher(text);
		return matcher.find() ? matcher.group(1) : null;
	}
}
