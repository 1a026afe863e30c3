// Stand-in for the host server's communication failure raised inside NMM code.
package com.valtarex.dsview.server.service.nmm;

public class NmmCommunicationException extends Exception {

    private static final long serialVersionUID = 1L;

    public NmmCommunicationException(Throwable cause) {
        super(cause);
    }
}
