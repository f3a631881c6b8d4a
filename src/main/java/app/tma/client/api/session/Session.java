package app.tma.client.api.session;

import android.text.TextUtils;

/**
 * The user's credentials: the phone number and password that every server call sends, and the
 * login the company server knows the user by (set from the login result).
 */
public class Session {
    public String phone = "";
    public String password = "";
    public String login = "";

    /**
     * login is not checked; phone and password must both be non-empty, and null counts as empty.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password);
    }
}
