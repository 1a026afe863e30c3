// Stand-in for the plug-in framework's card controller base and its formatting helpers.
package com.valtarex.genericPduPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.genericPduPlugin.utils.ResourceHandler;
import com.valtarex.lib.debug.Trace;

import java.math.BigDecimal;

public abstract class BaseController {

    private ControllerData m_controllerData;

    /** Validates the form and writes it to the controller entity. */
    public abstract void executeSave();

    /** Fills the form from the controller entity. */
    public abstract void populateCard();

    public ControllerData getControllerData() {
        return m_controllerData;
    }

    public void setControllerData(ControllerData controllerData) {
        m_controllerData = controllerData;
    }

    /** Records the exception as a card-wide error on the controller data. */
    public void handleException(Exception e) {
        String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
        Trace.logError(getShortClassName(this), "card error: " + message);
        if (m_controllerData != null) {
            m_controllerData.addError(ControllerData.CARD_ERRORS, message);
        }
    }

    /** The class name without its package. */
    public static String getShortClassName(Object o) {
        return o == null ? "null" : o.getClass().getSimpleName();
    }

    /** Hundredths to text: 1234 gives "12.34". */
    public static String convertReadingHund(long reading) {
        return BigDecimal.valueOf(reading, 2).toPlainString();
    }

    /** Tenths to text: 1234 gives "123.4". */
    public static String convertReadingTenths(long reading) {
        return BigDecimal.valueOf(reading, 1).toPlainString();
    }

    /** The resource string "data.symbols.&lt;mib&gt;.&lt;symbol&gt;". */
    public static String getDataSymbol(String mib, String symbol) {
        return ResourceHandler.getInstance().getResource("data.symbols." + mib + "." + symbol);
    }
}
