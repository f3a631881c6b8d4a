/*
 * Result of sendUserAction, whose status of -1 marks a 200 response.
 */
package app.tma.result;

public class ActionResult extends BaseResult {

	public ActionResult() {
		super();
	}
	
}
