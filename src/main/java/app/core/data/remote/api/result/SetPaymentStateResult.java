/*
 * Reply to a payment state change; only code and message.
 */
package app.core.data.remote.api.result;

public class SetPaymentStateResult extends ApiResult {
}
