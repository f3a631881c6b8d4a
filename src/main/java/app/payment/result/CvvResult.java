/*
 * Carries the CvvToken produced by a successful createCvvToken call.
 */
package app.payment.result;

import app.core.data.remote.api.result.ApiResult;

import app.payment.model.CvvToken;

public class CvvResult extends ApiResult {

    public CvvToken cvv;

}
