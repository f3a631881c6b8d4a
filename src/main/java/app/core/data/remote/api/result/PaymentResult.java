/*
 * Reply to a payment lookup, carrying its Estimate.
 */
package app.core.data.remote.api.result;

import app.model.Estimate;

public class PaymentResult extends ApiResult {
    public Estimate estimate;
}
