/*
 * Carries the CardToken produced by a successful createToken call.
 */
package app.payment.result;

import app.core.data.remote.api.result.ApiResult;

import app.payment.model.CardToken;

public class TokenResult extends ApiResult {

    public CardToken card;
	
}
