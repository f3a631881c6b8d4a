/*
 * Shared status field, which starts at -2 until a caller sets it.
 */
package app.tma.result;

public class BaseResult {
	public int status;
	
	public BaseResult() {
		this.status = -2;
	}
}
