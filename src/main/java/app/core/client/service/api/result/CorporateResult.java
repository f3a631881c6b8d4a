/*
 * Server reply carrying the corporate's AppConfig, or null config when absent.
 */
package app.core.client.service.api.result;

import app.model.AppConfig;
import app.core.data.remote.api.result.ApiResult;

public class CorporateResult extends ApiResult {
    public AppConfig config;

    public AppConfig getConfig() {
        return config;
    }
}
