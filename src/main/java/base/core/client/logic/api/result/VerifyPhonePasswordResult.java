/*
 * API result that adds one password string to what ApiResult holds.
 */
package base.core.client.logic.api.result;

import app.core.data.remote.api.result.ApiResult;

public class VerifyPhonePasswordResult extends ApiResult {
    public String password;
}
