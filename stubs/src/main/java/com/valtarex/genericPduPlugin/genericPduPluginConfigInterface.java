// Stand-in for the plug-in framework's configuration-management interface (enroll, file push).
package com.valtarex.genericPduPlugin;

import com.valtarex.dsview.external.nmmapi.DSViewException;

import java.util.Map;

public abstract class genericPduPluginConfigInterface {

    protected genericPduPlugin m_plugin;

    public genericPduPluginConfigInterface(genericPduPlugin plugin) {
        m_plugin = plugin;
    }

    /** Enrolls an appliance; the returned map holds what the host stores on it (AvctClassification). */
    public abstract Map enroll(Map entityMap, Map configMap) throws DSViewException;

    /**
     * Pushes a file (fileMap: AvctFileCategory, AvctFileName, ...) to the target; the returned map
     * holds the result (AvctClassification, AvctFileStatus).
     */
    public abstract Map pushFile(Map controllerMap, Map targetMap, Map fileMap) throws DSViewException;
}
