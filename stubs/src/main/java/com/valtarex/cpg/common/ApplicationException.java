// Stand-in for the mapping library's checked exception: a mapping file or expression that cannot be used.
package com.valtarex.cpg.common;

public class ApplicationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
