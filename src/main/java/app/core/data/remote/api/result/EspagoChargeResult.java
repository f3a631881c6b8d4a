/*
 * Reply to a card charge, carrying the charged card's data.
 */
package app.core.data.remote.api.result;

import app.model.CardData;

public class EspagoChargeResult extends ApiResult {
    public CardData cardData;
}
