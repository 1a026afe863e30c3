// Stand-in for the plug-in framework's resource strings (loaded from the plug-in's properties file).
package com.valtarex.genericPduPlugin.utils;

import com.valtarex.lib.debug.Trace;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ResourceHandler {

    private static final ResourceHandler INSTANCE = new ResourceHandler();

    private final Properties m_resources = new Properties();

    private ResourceHandler() {
    }

    public static ResourceHandler getInstance() {
        return INSTANCE;
    }

    /** The string for key, or the key itself when it is unknown. */
    public synchronized String getResource(String key) {
        return m_resources.getProperty(key, key);
    }

    /** Adds the properties read from the stream; a key loaded again takes the new value. */
    public synchronized void load(InputStream props) throws IOException {
        Properties loaded = new Properties();
        loaded.load(props);
        m_resources.putAll(loaded);
        Trace.logInfo("ResourceHandler:load", loaded.size() + " resources loaded");
    }
}
