/*
 * Extends the generic unit with web-interface connection settings and SNMP option tables. The
 * static maps pair protocol and security-level codes with display strings looked up through
 * ResourceHandler. LinkedHashMap keeps their insertion order. The web-interface getters and
 * setters read and write plain strings in the "AvctExtendedProperties" map inside the entity map.
 */
package com.valtarex.seedPlugin.nmms.model;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.genericPduPlugin.services.Nmm;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.genericPduPlugin.utils.ResourceHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Unit extends com.valtarex.genericPduPlugin.nmms.model.Unit
{

    private static final ResourceHandler rh = ResourceHandler.getInstance();
    
    // obwi connection protocol
    public static final String OBWI_PROTOCOL_HTTP = "http";
    public static final String OBWI_PROTOCOL_HTTPS = "https";
    /**
     * Keys are the protocol codes stored in extended properties; values are their localized
     * labels, listed in insertion order.
     */
    public static final Map<String, String> obwiProtocolsMap = new LinkedHashMap<String, String>();
    static {
        obwiProtocolsMap.put(OBWI_PROTOCOL_HTTP, rh.getResource("data.symbols.obwiInterface.protocol.http"));
        obwiProtocolsMap.put(OBWI_PROTOCOL_HTTPS, rh.getResource("data.symbols.obwiInterface.protocol.https"));
    }
    

    // properties used in obwi connection
    public static final String OBWI_PROTOCOL = "obwiProtocol";
    public static final String OBWI_PORT_NUMBER = "obwiPortNumber";
    public static final String OBWI_RELATIVE_URL = "obwiRelativeUrl";
    
    public static final String SNMPV1 = "SNMPv1";
    public static final String SNMPV3 = "SNMPv3";
    
    public static final String AUTH_PROTOCOL_SHA = "SHA";
    public static final String AUTH_PROTOCOL_MD5 = "MD5";
    /**
     * The authentication, privacy and security-level maps are filled in the static block after the
     * last map's declaration, once the resource handler is available.
     */
    public static final Map<String, String> authProtocolsMap = new LinkedHashMap<String, String>();
    
    
    public static final String PRIV_PROTOCOL_AES = "AES";
    public static final String PRIV_PROTOCOL_DES = "DES";
    public static final Map<String, String> privProtocolsMap = new LinkedHashMap<String, String>();
    
    public static final String SECURITY_LEVEL_NOAUTHNOPRIV = "noAuthNoPriv";
    public static final String SECURITY_LEVEL_AUTHNOPRIV = "authNoPriv";
    public static final String SECURITY_LEVEL_AUTHPRIV = "authPriv";
    public static final Map<String, String> securityLevelMap = new LinkedHashMap<String, String>();
    static {
        authProtocolsMap.put(AUTH_PROTOCOL_SHA, rh.getResource("data.symbols.snmpV3.authProtocol.SHA"));
        authProtocolsMap.put(AUTH_PROTOCOL_MD5, rh.getResource("data.symbols.snmpV3.authProtocol.MD5"));
        privProtocolsMap.put(PRIV_PROTOCOL_AES, rh.getResource("data.symbols.snmpV3.privProtocol.AES"));
        privProtocolsMap.put(PRIV_PROTOCOL_DES, rh.getResource("data.symbols.snmpV3.privProtocol.DES"));
        
        securityLevelMap.put(SECURITY_LEVEL_NOAUTHNOPRIV,
                             rh.getResource("data.symbols.snmpV3.securityLevel.noAuthNoPriv"));
        securityLevelMap.put(SECURITY_LEVEL_AUTHNOPRIV,
                             rh.getResource("data.symbols.snmpV3.securityLevel.authNoPriv"));
        securityLevelMap.put(SECURITY_LEVEL_AUTHPRIV,
                             rh.getResource("data.symbols.snmpV3.securityLevel.authPriv"));
    }
    
    public Unit(Nmm nmm, Map entityMap)
    {
        super(nmm, entityMap);
        
    }

    public Unit(Map entityMap) throws NmmOperationException
    {
        super(entityMap);
    }

    
    /**
     * Unlike the no-argument form, a missing protocol falls back to the localized HTTP label from
     * obwiProtocolsMap rather than an empty string; the map argument is not read.
     */
    public String getOBWIProtocol(Map entityMap)
    {
        return getExtendedPropertiesString(OBWI_PROTOCOL, obwiProtocolsMap.get(OBWI_PROTOCOL_HTTP));       
    }
    
    /**
     * Returns "" when the property is absent, so callers can tell that nothing is configured.
     */
    public String getOBWIProtocol()
    {
        return getExtendedPropertiesString(OBWI_PROTOCOL, "");       
    }
    
    public void setOBWIProtocol(String obwiProtocol) throws DSViewException
    {
        setExtendedPropertiesString(OBWI_PROTOCOL, obwiProtocol);
    }

    
    public String getOBWIPortNumber()
    {
        return getExtendedPropertiesString(OBWI_PORT_NUMBER, "");
    }
    
    public void setOBWIPortNumber(String obwiPortNumber) throws DSViewException
    {
        setExtendedPropertiesString(OBWI_PORT_NUMBER, obwiPortNumber);
    }

    
    public String getOBWIRelativeUrl()
    {
        return getExtendedPropertiesString(OBWI_RELATIVE_URL, "");
    }
    
    public void setOBWIRelativeUrl(String obwiRelativeUrl) throws DSViewException
    {
        setExtendedPropertiesString(OBWI_RELATIVE_URL, obwiRelativeUrl);
    }
    
    /**
     * Returns the stored value's toString, or the given default when the extended-properties map
     * or the key is absent.
     */
    private String getExtendedPropertiesString(String key, String defaultValue)
    {
        // The entry must be a HashMap if present; any other type makes this cast throw
        // ClassCastException.
        HashMap extProps = (HashMap) m_entityMap.get("AvctExtendedProperties");
        if (extProps != null && extProps.containsKey(key)) {
            return extProps.get(key).toString();
        }
        else {
            return defaultValue;
        }      
    }
    
    /**
     * When the entity map has no extended-properties map, the value is silently dropped; no map is
     * created.
     */
    private void setExtendedPropertiesString(String key, String value) throws DSViewException
    {
        HashMap extProps = (HashMap) m_entityMap.get("AvctExtendedProperties");
        if (extProps != null) {
            extProps.put(key, value);
        }
    }
    

}
