package app.core.data.remote.api.result;

import android.content.Context;
import android.text.TextUtils;

import com.quanenor.tma.lomzampt.R;

/**
 * Base of the server replies: code -1 means success, any other code is an error described by
 * message. The code stays -2 until a reply sets it.
 */
public class ApiResult {
    public int code = -2;
    public String message;

    public boolean isSuccess() {
        return code == -1;
    }

    /**
     * A null or empty message gives the server-error text formatted with the code, e.g. -2 when no
     * reply set it.
     */
    public String getMessage(Context context) {
        if (!TextUtils.isEmpty(message)) {
            return message;
        }
        return context.getString(R.string.server_error, code);
    }
}
