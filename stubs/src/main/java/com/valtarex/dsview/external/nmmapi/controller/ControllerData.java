// Stand-in for the host's card controller context: the card model, the controller entity, the form
// and the validation errors.
package com.valtarex.dsview.external.nmmapi.controller;

import com.valtarex.lib.debug.Trace;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Card model file format (a class-path resource):
 * <pre>
 * &lt;card name="obwi" controller="com.example.ObwiController"&gt;
 *   &lt;field name="obwiUsername"/&gt;
 *   &lt;field name="obwiPortNumber" type="numeric"/&gt;
 *   &lt;field name="read" required="true"/&gt;
 * &lt;/card&gt;
 * </pre>
 * type is "text" (default) or "numeric" (a whole number); required defaults to false.
 */
public class ControllerData {

    /** Error key for errors that belong to the card as a whole (e.g. a failed save). */
    public static final String CARD_ERRORS = "";

    private final Map m_controllerEntityMap;
    private final FormData m_formData;
    private final String m_szCardName;
    private final String m_szControllerClassName;
    private final List<String[]> m_fields = new ArrayList<String[]>();
    private final Map<String, List<String>> m_errors = new LinkedHashMap<String, List<String>>();

    /**
     * cardModel is the card model file's resource path (e.g.
     * "com/valtarex/seedPlugin/cards/obwi.xml"), read with loader (the plug-in's).
     */
    public ControllerData(String cardModel, Map controllerEntityMap, FormData formData, ClassLoader loader) {
        m_controllerEntityMap = controllerEntityMap;
        m_formData = formData != null ? formData : new FormData();
        if (loader == null) {
            loader = Thread.currentThread().getContextClassLoader();
        }
        if (loader == null) {
            loader = ControllerData.class.getClassLoader();
        }
        String path = cardModel.startsWith("/") ? cardModel.substring(1) : cardModel;
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("Card model not found: " + cardModel);
            }
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            Document doc = dbf.newDocumentBuilder().parse(in);
            Element root = doc.getDocumentElement();
            m_szCardName = root.getAttribute("name");
            m_szControllerClassName = root.getAttribute("controller");
            NodeList fields = root.getElementsByTagName("field");
            for (int i = 0; i < fields.getLength(); i++) {
                Element f = (Element) fields.item(i);
                String name = f.getAttribute("name");
                m_fields.add(new String[] {name, f.getAttribute("type"), f.getAttribute("required")});
                // The form carries every field of the model: one not given starts as empty text.
                if (m_formData.getPropertyValue(name) == null) {
                    m_formData.setPropertyValue(name, "");
                }
            }
        } catch (IllegalArgumentException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable card model " + cardModel + ": " + e, e);
        }
    }

    /** The controller class the card model names (the host creates it). */
    public String getControllerClassName() {
        return m_szControllerClassName;
    }

    /** The field names of the card, in model order. */
    public List<String> getFieldNames() {
        List<String> names = new ArrayList<String>();
        for (String[] f : m_fields) {
            names.add(f[0]);
        }
        return names;
    }

    public FormData getCardForm() {
        return m_formData;
    }

    public Map getControllerEntityMap() {
        return m_controllerEntityMap;
    }

    /**
     * Checks every field of the card model against the form and records one error per failing
     * field: a required field that is empty, or a numeric field whose value is not a whole number.
     * Errors recorded before are cleared first.
     */
    public void performDefaultCardValidation() {
        m_errors.clear();
        for (String[] f : m_fields) {
            String value = m_formData.getPropertyValue(f[0]);
            boolean empty = value == null || value.trim().isEmpty();
            if (empty && "true".equalsIgnoreCase(f[2])) {
                addError(f[0], f[0] + " is required");
            } else if (!empty && "numeric".equalsIgnoreCase(f[1]) && !value.trim().matches("-?[0-9]+")) {
                addError(f[0], f[0] + " must be a number");
            }
        }
        Trace.logInfo("ControllerData:performDefaultCardValidation", m_szCardName + ": " + m_errors);
    }

    public void addError(String property, String message) {
        List<String> list = m_errors.get(property);
        if (list == null) {
            list = new ArrayList<String>();
            m_errors.put(property, list);
        }
        list.add(message);
    }

    public int getErrorCount() {
        int count = 0;
        for (List<String> list : m_errors.values()) {
            count += list.size();
        }
        return count;
    }

    /** A copy of the errors of a property (empty when none). */
    public List<String> getErrors(String property) {
        List<String> list = m_errors.get(property);
        return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
    }

    public void removeError(String property, String message) {
        List<String> list = m_errors.get(property);
        if (list != null) {
            list.remove(message);
            if (list.isEmpty()) {
                m_errors.remove(property);
            }
        }
    }

    /** A copy of all errors: property -> messages (card-wide errors under ""). */
    public Map<String, List<String>> getAllErrors() {
        Map<String, List<String>> copy = new LinkedHashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> e : m_errors.entrySet()) {
            copy.put(e.getKey(), new ArrayList<String>(e.getValue()));
        }
        return copy;
    }
}
