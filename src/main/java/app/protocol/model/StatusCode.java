/*
 * Wraps one int status code. The no-argument constructor starts it at 15, and equals compares only
 * that code.
 */
package app.protocol.model;

public class StatusCode {
    public int                      code;

    public StatusCode() {
        code = 15;
    }

    @Override
    public boolean equals(Object rhs) {
        StatusCode b = (StatusCode)rhs;
        return this.code == b.code;
    }

    public StatusCode(int defaultCode) {
        code = defaultCode;
    }

}
