/*
 * Reply listing the user's saved cards; the list defaults to empty.
 */
package app.taxi.core.client.api.result;

import java.util.ArrayList;

import app.model.CardInfo;
import app.core.data.remote.api.result.ApiResult;

public class EspagoClientsResult extends ApiResult {
    public ArrayList<CardInfo> cards = new ArrayList<>();
}
