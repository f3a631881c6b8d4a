/*
 * Declares no members; everything it carries comes from ApiResult.
 */
package shared.app.core.client.api.result;

import app.core.data.remote.api.result.ApiResult;

public class RemoveHistoryAddressResult extends ApiResult {
}
