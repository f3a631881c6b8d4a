/*
 * Empty API result type that holds only what ApiResult defines.
 */
package base.core.client.logic.api.result;

import app.core.data.remote.api.result.ApiResult;

public class PasswordResult extends ApiResult {
}
