/*
 * Card controller for the OBWI settings of a Unit built from the controller's entity map.
 * populateCard copies the stored username, password, port and relative URL into the form and adds
 * a derived URL. executeSave validates the card, writes the four form values back and then calls
 * updateExtendedProperties. executeLaunchObwi rebuilds the same URL and opens it in the desktop
 * browser. All three log failures through Trace and pass them to handleException.
 */
package com.valtarex.seedPlugin.controllers;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.genericPduPlugin.controllers.BaseController;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.lib.debug.Trace;
import com.valtarex.seedPlugin.nmms.model.Unit;

import java.awt.Desktop;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;

public class ObwiController extends BaseController {

    private final String TRACE_CONTEXT = getShortClassName(this);

    /**
     * Executes a save operation.
     */
    @Override
    public void executeSave() {
        // Get the controller and form data:
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        // Validate the card (per the model file) before doing anything else:
        cd.performDefaultCardValidation();
        // Any validation error ends the save before a Unit is created, so nothing is written.
        if (cd.getErrorCount() != 0) {
            // If there were errors, stop here.
            return;
        }

        try {
            Unit unit = new Unit(cd.getControllerEntityMap());

            unit.setOBWIUserName(fd.getPropertyValue("obwiUsername"));
            unit.setOBWIPassword(fd.getPropertyValue("obwiPassword"));
            unit.setOBWIPortNumber(fd.getPropertyValue("obwiPortNumber"));
            unit.setOBWIRelativeUrl(fd.getPropertyValue("obwiRelativeUrl"));

            // Runs after all four setters, so it sees the new values.
            unit.updateExtendedProperties();

        } catch (NmmOperationException | DSViewException e) {
            Trace.logError(TRACE_CONTEXT, "executeSave:  Error encountered during executesave operation.", e);
            handleException(e);
        }
    }

    /**
     * Populates the card.
     */
    @Override
    public void populateCard() {
        // Get the controller and form data:
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();

        try {
            Unit unit = new Unit(cd.getControllerEntityMap());

            fd.setPropertyValue("obwiUsername", unit.getOBWIUserName());
            fd.setPropertyValue("obwiPassword", unit.getOBWIPassword());
            fd.setPropertyValue("obwiPortNumber", unit.getOBWIPortNumber());
            fd.setPropertyValue("obwiRelativeUrl", unit.getOBWIRelativeUrl());
            // The URL is not stored. It is recomputed from the unit's address, port and relative
            // URL each time the card is populated.
            fd.setPropertyValue("obwiUrl", computeUrl(unit));
        } catch (NmmOperationException e) {
            Trace.logError(TRACE_CONTEXT, "populateCard:  Error encountered retrieving unit information.", e);
            handleException(e);
        }
    }

    private String computeUrl(Unit unit) {
        String obwiURL = "";
        try {
            obwiURL += "http://";

            InetAddress inetA = InetAddress.getByName(unit.getIpAddress());
            if (inetA instanceof Inet6Address) {
                obwiURL += "[" + unit.getIpAddress() + "]";
            } else {
                obwiURL += unit.getIpAddress();
            }

            String obwiPortNumber = unit.getOBWIPortNumber();
            if (!obwiPortNumber.isEmpty()) {
                obwiURL += ":" + obwiPortNumber;
            }
            // A slash is always inserted, so a relative URL that starts with "/" produces a double
            // slash.
            obwiURL += "/" + unit.getOBWIRelativeUrl();
        } catch (UnknownHostException e) {
            Trace.logError(TRACE_CONTEXT, "computeUrl:  Exception encountered.", e);
            handleException(e);
        }
        return obwiURL;
    }

    /**
     * Opens the web interface in the desktop browser.
     */
    public void executeLaunchObwi() {
        // Get the controller and form data:
        ControllerData cd = getControllerData();

        try {
            Unit unit = new Unit(cd.getControllerEntityMap());
            String obwiURL = computeUrl(unit);

            URL url = new URL(obwiURL);
            URI uri = url.toURI();
            // In a headless environment, or where browsing is unsupported, the method does nothing
            // and reports no error.
            Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
            if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
                desktop.browse(uri);
            }
        } catch (MalformedURLException | URISyntaxException | NmmOperationException e) {
            Trace.logError(TRACE_CONTEXT, "executeLaunchObwi:  Exception encountered.", e);
            handleException(e);
        } catch (IOException e) {
            Trace.logError(TRACE_CONTEXT, "executeLaunchObwi:  Exception encountered.", e);
            handleException(e);
        }

    }
}
