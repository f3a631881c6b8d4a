/*
 * Sends one user action off the main thread and reports a plain success flag to the callback.
 */
package app.tma.task;

import android.os.AsyncTask;

import app.tma.api.TmaApi;
import app.tma.result.ActionResult;

import com.quanenor.tma.application.App;

public class SendActionTask extends AsyncTask<Void, Void, ActionResult> {

	public interface SendCallback {
		void onResult(boolean success);
	}
	
	private String phone;
	private long   corporateId;
	private String action;
	
	private SendCallback callback;
	
	/**
	 * The inputs are stored for doInBackground, which passes them unchanged to sendUserAction.
	 */
	public SendActionTask(String phone, long corporateId, String action, SendCallback callback) {
		
		this.phone = phone;
		this.corporateId = corporateId;
		this.action = action;
		
		this.callback = callback;
		
	}
	
	@Override
	protected ActionResult doInBackground(Void... params) {
		TmaApi api = new TmaApi(App.getInstance().getCorporatesCatalogUrl());
		return api.sendUserAction(phone, corporateId, action);		
	}

	@Override
    protected void onPostExecute(ActionResult result) {
        if (callback != null) {
            // Success means a non-null result whose status is -1, which sendUserAction sets only
            // on an HTTP 200; null or any other status gives false.
            callback.onResult(result == null || result.status != -1 ? false : true);
        }
    }
	
}
