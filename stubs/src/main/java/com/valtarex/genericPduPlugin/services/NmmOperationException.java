// Stand-in for the plug-in framework's NMM operation failure (optionally carrying an error code).
package com.valtarex.genericPduPlugin.services;

public class NmmOperationException extends Exception {

    private static final long serialVersionUID = 1L;

    private int m_nErrorCode = 0;

    public NmmOperationException() {
        super();
    }

    public NmmOperationException(String message) {
        super(message);
    }

    public NmmOperationException(Throwable cause) {
        super(cause);
    }

    public NmmOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    public NmmOperationException(String message, int errorCode) {
        super(message != null ? message : "NMM operation failed with error code " + errorCode);
        m_nErrorCode = errorCode;
    }

    /** The error code given at construction, 0 when none was given. */
    public int getErrorCode() {
        return m_nErrorCode;
    }
}
