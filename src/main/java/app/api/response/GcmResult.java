/*
 * Reply to the gcm registration call; only code and message.
 */
package app.api.response;

import app.core.data.remote.api.result.ApiResult;

public class GcmResult extends ApiResult {
}
