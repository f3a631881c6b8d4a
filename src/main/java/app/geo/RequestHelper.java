package app.geo;

import app.tasks.AddressSaveTask;

public class RequestHelper {

    /**
     * Starts an address save task in the background; launch errors are ignored.
     */
    public static void submitRequest(String requestType, String msisdn) {
        try {
            (new AddressSaveTask(requestType, msisdn)).execute();
        } catch (Exception e) {
        }
    }
}
