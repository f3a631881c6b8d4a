/*
 * Holds the card form input that createToken sends, and checks it before submission.
 */
package app.payment.model;

import com.quanenor.tma.lomzampt.R;

import app.geo.GeoUtils;

public class CardData {

    public String number;
    public String year;
    public String month;
    public String verificationValue;
    public String firstName;
    public String lastName;

    public boolean policyAccepted;

    public CardData() {
        this.policyAccepted = false;
    }

    /**
     * Returns the string resource id of the first failed check, in the order number, month, year,
     * CVV, policy, or 0 when all pass. policyAccepted starts false, so the caller must set it to
     * get 0.
     */
    public int validate() {

        if (!GeoUtils.isSixteenDigitCode(number)) {
            return R.string.card_number_incorrect;
        } else if (!GeoUtils.isShortCode(month)) {
            return R.string.card_month_incorrect;
        } else if (!GeoUtils.isFourDigitCode(year)) {
            return R.string.card_year_incorrect;
        } else if (!GeoUtils.isThreeDigitCode(verificationValue)) {
            return R.string.card_cvv_incorrect;
        } else if (!policyAccepted) {
            return R.string.card_policy_not_accepted;
        }

        return 0;

    }

}
