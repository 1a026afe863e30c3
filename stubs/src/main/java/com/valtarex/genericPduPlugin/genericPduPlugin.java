// Stand-in for the plug-in framework's plug-in base: its sub-interfaces and the loading of its
// properties, MIB and NMM files.
package com.valtarex.genericPduPlugin;

import com.valtarex.genericPduPlugin.services.Nmm;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.genericPduPlugin.utils.ResourceHandler;
import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.snmp.Mib;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class genericPduPlugin {

    protected genericPduPluginConfigInterface m_ConfigManagement;
    protected genericPduPluginOperationInterface m_OperationInterface;

    private final List<Nmm> m_nmms = new ArrayList<Nmm>();

    /** NMM file names under base dir + "xml/nmms/". */
    public abstract ArrayList<String> getInternalNmmFiles();

    /** MIB file names under base dir + "mibs/". */
    public abstract ArrayList<String> getMibFiles();

    /** The plug-in's resource folder, with a trailing "/". */
    public abstract String getPluginBaseDir();

    /** The properties file name under the base dir. */
    public abstract String getPluginPropertiesFile();

    public genericPduPluginConfigInterface getConfigManagement() {
        return m_ConfigManagement;
    }

    public genericPduPluginOperationInterface getOperationInterface() {
        return m_OperationInterface;
    }

    /** The NMMs this plug-in loaded. */
    public List<Nmm> getNmms() {
        return new ArrayList<Nmm>(m_nmms);
    }

    /**
     * Called by the host after construction: reads the properties file into ResourceHandler, every MIB
     * file into the SNMP library and every NMM file into Nmm, all as resources of the plug-in's own
     * class loader.
     */
    public void load() throws NmmOperationException {
        ClassLoader loader = getClass().getClassLoader();
        String base = getPluginBaseDir();

        String props = base + getPluginPropertiesFile();
        try (InputStream in = open(loader, props)) {
            ResourceHandler.getInstance().load(in);
        } catch (NmmOperationException e) {
            throw e;
        } catch (Exception e) {
            throw new NmmOperationException("Unable to load " + props, e);
        }

        for (String mib : getMibFiles()) {
            String path = base + "mibs/" + mib;
            try (InputStream in = open(loader, path)) {
                Mib.load(in);
                Trace.logInfo("genericPduPlugin:load", "MIB " + path + " loaded");
            } catch (NmmOperationException e) {
                throw e;
            } catch (Exception e) {
                throw new NmmOperationException("Unable to load MIB " + path, e);
            }
        }

        m_nmms.clear();
        for (String nmmFile : getInternalNmmFiles()) {
            String path = base + "xml/nmms/" + nmmFile;
            try (InputStream in = open(loader, path)) {
                m_nmms.add(Nmm.load(in, loader));
            } catch (NmmOperationException e) {
                throw e;
            } catch (Exception e) {
                throw new NmmOperationException("Unable to load NMM " + path, e);
            }
        }
        Trace.logInfo("genericPduPlugin:load", getClass().getName() + " loaded, NMMs " + m_nmms);
    }

    private static InputStream open(ClassLoader loader, String path) throws NmmOperationException {
        InputStream in = loader.getResourceAsStream(path);
        if (in == null) {
            throw new NmmOperationException("Plug-in resource not found: " + path);
        }
        return in;
    }
}
