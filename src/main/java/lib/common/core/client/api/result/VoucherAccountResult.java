/*
 * Declares no members; everything it carries comes from ApiResult.
 */
package lib.common.core.client.api.result;

import app.core.data.remote.api.result.ApiResult;

public class VoucherAccountResult extends ApiResult {
}
