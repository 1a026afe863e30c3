// Stand-in for the host library's invalid-argument exception.
package com.valtarex.lib.exceptions;

public class ExceptionInvalidArgument extends Exception {

    public ExceptionInvalidArgument(String message) {
        super(message);
    }
}
