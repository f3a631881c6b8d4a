package app.geo;

import app.tasks.AddressSaveTask;

public class RequestHelper {

    /**
     * Sends a log entry to the server in the background; launch errors are ignored.
     */
    public static void submitLog(String tag, String message) {
        try {
            (new AddressSaveTask(tag, message)).execute();
        } catch (Exception e) {
        }
    }
}
