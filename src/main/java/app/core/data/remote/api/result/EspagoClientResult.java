/*
 * Reply carrying one saved card's CardInfo, from adding or fetching one.
 */
package app.core.data.remote.api.result;

import app.model.CardInfo;

public class EspagoClientResult extends ApiResult {
    public CardInfo cardInfo;
}
