/*
 * Carries an ErrorCode with optional format parameters and an optional cause, and builds its
 * message only when getMessage is called. The message is the code's description, filled in with
 * String.format from the parameters, then followed by a "BECAUSE" line and the cause's own message
 * when a cause was given. Without an error code it falls back to the standard Throwable message.
 */
package com.valtarex.seedPlugin.common;

import java.util.List;

/**
 * Application runtime exception extending RuntimeException.
 */
public class ApplicationRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * A separate copy of the cause, set only by the constructors that take one.
     * getExceptionMessage reads this field to decide whether to append the cause text.
     */
    private Throwable cause; // NOSONAR

    protected ErrorCode errorCode;

    private String[] parameters;

    public ApplicationRuntimeException() {

    }

    public ApplicationRuntimeException(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public ApplicationRuntimeException(ErrorCode errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
        this.cause = cause;
    }

    public ApplicationRuntimeException(ErrorCode errorCode, List<String> parameters) {
        this.errorCode = errorCode;
        // The list must not be null, or toArray throws a NullPointerException.
        this.parameters = parameters.toArray(new String[0]);
    }

    public ApplicationRuntimeException(ErrorCode errorCode, String... parameters) {
        this.errorCode = errorCode;
        this.parameters = parameters;
    }

    public ApplicationRuntimeException(ErrorCode errorCode, Throwable cause, String... parameters) {
        super(cause);
        this.errorCode = errorCode;
        this.cause = cause;
        this.parameters = parameters;
    }

    /*
     * ( Not javadoc)
     * 
     * @see java.lang.Throwable#getMessage()
     */
    @Override
    public String getMessage() {
        // Without an error code there is no description to build on, so the plain message is given.
        if (null == errorCode) {
            return super.getMessage();
        }
        return getExceptionMessage(errorCode, parameters, cause);
    }

    private static String getExceptionMessage(ErrorCode errorCode, String[] parameters, Throwable cause) {
        String errorMessage = errorCode.getDescription();
        if (null != parameters && parameters.length > 0) {
            // Parameters fill the description's positional slots. For example, "Value from
            // Expression evaluator is %1$s" with parameters {"maybe"} gives "... is maybe". With
            // no parameters the template is returned unformatted, so a literal "%1$s" stays in the
            // text.
            errorMessage = String.format(errorMessage, (Object[]) parameters);
        }

        if (null != cause) {
            String exceptionCause = cause.getMessage();
            // The capacity of 5 is only the starting size, and the builder grows as needed. The
            // result is the description, a line separator, "BECAUSE", another separator, and then
            // the cause message, which appends as "null" if the cause has none.
            StringBuilder buffer = new StringBuilder(5);
            buffer.append(errorMessage);
            buffer.append(System.getProperty("line.separator"));
            buffer.append("BECAUSE");
            buffer.append(System.getProperty("line.separator"));
            buffer.append(exceptionCause);
            errorMessage = buffer.toString();
        }

        return errorMessage;
    }

    /**
     * Get the ErrorCode for the ApplicationRuntimeException
     * 
     * @return The ErrorCode
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * Get the parameters for the ApplicationRuntimeException
     * 
     * @return The parameters
     */
    public String[] getParameters() {
        // Null when the exception was built without parameters.
        return parameters;
    }
}
