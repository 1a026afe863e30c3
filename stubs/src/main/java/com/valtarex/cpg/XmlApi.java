// Stand-in for the mapping library's entry point: reads a PDU's MIB mapping XML into the xsd types.
package com.valtarex.cpg;

import com.valtarex.cpg.common.ApplicationException;
import com.valtarex.cpg.pduapi.XmlApiPdu;
import com.valtarex.cpg.xsd.CPGMIBMappingForPDU;
import com.valtarex.lib.debug.Trace;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

public class XmlApi {

    /** The schema the generated com.valtarex.cpg.xsd classes come from; files are checked against it. */
    private static final String SCHEMA_RESOURCE = "com/valtarex/cpg/xsd/CPGMIBMapping.xsd";

    private static JAXBContext context;
    private static Schema schema;

    /**
     * Reads the mapping resource (a leading "/" means the class path root). It is looked up with
     * the thread context class loader, then the caller's class loader, then this class's own.
     * A missing resource, or one that is not well-formed or does not match the schema, throws.
     */
    public static XmlApiPdu getXmlApiPdu(String resource) throws ApplicationException {
        if (resource == null || resource.trim().isEmpty()) {
            throw new ApplicationException("No mapping resource named");
        }
        String name = resource.startsWith("/") ? resource.substring(1) : resource;

        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        URL url = find(name, Thread.currentThread().getContextClassLoader());
        if (url == null) {
            url = find(name, caller.getClassLoader());
        }
        if (url == null) {
            url = find(name, XmlApi.class.getClassLoader());
        }
        if (url == null) {
            throw new ApplicationException("Mapping resource not found: " + resource);
        }

        try (InputStream in = url.openStream()) {
            Unmarshaller unmarshaller = getContext().createUnmarshaller();
            unmarshaller.setSchema(getSchema());
            Object root = unmarshaller.unmarshal(new StreamSource(in, url.toExternalForm()));
            if (!(root instanceof CPGMIBMappingForPDU)) {
                throw new ApplicationException("Not a PDU mapping file: " + resource);
            }
            Trace.logInfo("XmlApi:getXmlApiPdu", "loaded " + url);
            return new XmlApiPdu((CPGMIBMappingForPDU) root);
        } catch (JAXBException | IOException | SAXException e) {
            throw new ApplicationException("Cannot read mapping resource " + resource + ": " + describe(e), e);
        }
    }

    private static URL find(String name, ClassLoader loader) {
        return loader == null ? null : loader.getResource(name);
    }

    private static String describe(Exception e) {
        Throwable cause = (e instanceof JAXBException && e.getCause() != null) ? e.getCause() : e;
        return cause.getMessage() != null ? cause.getMessage() : cause.toString();
    }

    private static synchronized JAXBContext getContext() throws JAXBException {
        if (context == null) {
            // The JAXB implementation is looked up through the context class loader; let it be the
            // one that sees this library (a host may run plug-ins under a loader that does not).
            Thread thread = Thread.currentThread();
            ClassLoader previous = thread.getContextClassLoader();
            thread.setContextClassLoader(XmlApi.class.getClassLoader());
            try {
                context = JAXBContext.newInstance(CPGMIBMappingForPDU.class);
            } finally {
                thread.setContextClassLoader(previous);
            }
        }
        return context;
    }

    private static synchronized Schema getSchema() throws SAXException, IOException {
        if (schema == null) {
            URL url = XmlApi.class.getClassLoader().getResource(SCHEMA_RESOURCE);
            if (url == null) {
                throw new IOException("schema " + SCHEMA_RESOURCE + " missing from the class path");
            }
            schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(url);
        }
        return schema;
    }
}
