// Stand-in for the host's card form: property values and per-property option lists.
package com.valtarex.dsview.external.nmmapi.controller;

import java.util.LinkedHashMap;
import java.util.Map;

public class FormData {

    private final Map<String, String> m_values = new LinkedHashMap<String, String>();
    private final Map<String, Map<String, String>> m_options = new LinkedHashMap<String, Map<String, String>>();

    /** The value of a property, null when it was never set. */
    public String getPropertyValue(String name) {
        return m_values.get(name);
    }

    public void setPropertyValue(String name, String value) {
        m_values.put(name, value);
    }

    /** The options (value -> label) of a property; an empty map is created on first use. */
    public Map<String, String> getPropertyOptionsMap(String name) {
        Map<String, String> options = m_options.get(name);
        if (options == null) {
            options = new LinkedHashMap<String, String>();
            m_options.put(name, options);
        }
        return options;
    }

    /** A copy of all property values, in the order first set. */
    public Map<String, String> getPropertyValues() {
        return new LinkedHashMap<String, String>(m_values);
    }

    @Override
    public String toString() {
        return "FormData" + m_values + (m_options.isEmpty() ? "" : " options" + m_options);
    }
}
