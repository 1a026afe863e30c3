// Stand-in for the plug-in framework's failure to talk to a managed device.
package com.valtarex.genericPduPlugin.services;

public class NmmCommunicationException extends NmmOperationException {

    private static final long serialVersionUID = 1L;

    public NmmCommunicationException(Throwable cause) {
        super(cause);
    }
}
