// Stand-in for the host's exception type for plug-in calls (an error code or a message and cause).
package com.valtarex.dsview.external.nmmapi;

public class DSViewException extends Exception {

    private static final long serialVersionUID = 1L;

    private int m_nErrorCode = 0;

    public DSViewException(int errorCode) {
        super("Error code " + errorCode);
        m_nErrorCode = errorCode;
    }

    public DSViewException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The error code given at construction, 0 when the exception was built from a message. */
    public int getErrorCode() {
        return m_nErrorCode;
    }
}
