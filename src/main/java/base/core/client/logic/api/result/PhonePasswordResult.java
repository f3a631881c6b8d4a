package base.core.client.logic.api.result;

import app.core.data.remote.api.result.ApiResult;

/**
 * An ApiResult that also carries the phone number for verification.
 */
public class PhonePasswordResult extends ApiResult {
    /** The number the user calls to verify the phone. */
    public String phone;
}
