package com.valtarex.seedPlugin;

import com.valtarex.cpg.XmlApi;
import com.valtarex.cpg.common.ApplicationException;
import com.valtarex.cpg.pduapi.XmlApiPdu;
import com.valtarex.genericPduPlugin.genericPduPlugin;
import com.valtarex.lib.debug.Trace;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * SeedPduPlugin is an implementation of the genericPduPlugin interface for the
 * NMMAPI - it is used to interface to third part network management modules for
 * the DSView system. genericPduPlugin implements the methods defined in
 * INetMgmtModuleInterface by providing functionality specific to an NMM.
 */

public class seedPduPlugin extends genericPduPlugin {

    /**
     * This is static so the other plugin classes can reach it. Each constructor call reloads it,
     * and it is only assigned when the load succeeds.
     */
    static public XmlApiPdu xmlApiPdu;

    /*
     * reference to an xmlApi object, loaded at construction. It is defined as
     * static so that the other classes of this plugin can use it
     */

    public ArrayList<String> getInternalNmmFiles()
    {
        // returns a list of internal NMM file names represented by xml files in
        // the jar. Only first-level entries are returned, not subdirectories.

        ArrayList<String> al =
            new ArrayList<String>();
        // Return variable

        String path = this.getPluginBaseDir() + "xml/nmms/";
        // Path of NMM xml files 

        File jarFile =
            new File(
                URI.create( this.getClass().getProtectionDomain().getCodeSource()
                    .getLocation().toString() ) );

        // using locations to jar archive for search files

        try {
            // The jar is found through this class's code source. If that location cannot be opened
            // as a jar, the IOException is swallowed and the list comes back empty.
            JarFile jar = new JarFile( jarFile );
            Enumeration<JarEntry> entries = jar.entries();
            while ( entries.hasMoreElements() ) {
                String name = entries.nextElement().getName();
                if ( name.startsWith( path ) && name.endsWith( ".xml" ) ) 
                {
                    // Stripping the prefix and rejecting any remaining "/" keeps only files
                    // directly under xml/nmms/. For example, ".../xml/nmms/a.xml" gives "a.xml",
                    // while ".../xml/nmms/sub/b.xml" is skipped.
                    String xmlFileName = name.substring( path.length() );
                    if ( !xmlFileName.contains( "/" ) )
                    {
                        al.add( xmlFileName );
                    }
                }
            }
            jar.close();

        } catch ( IOException e ) {
        }

        return al;
    }
    
    public ArrayList<String> getMibFiles()
    {
        // returns a list of mibs which exists. 

        ArrayList<String> al =
                new ArrayList<String>();

        String path = this.getPluginBaseDir() + "mibs/";
        File jarFile =
            new File(
                URI.create( this.getClass().getProtectionDomain().getCodeSource()
                    .getLocation().toString() ) );

        try {
            JarFile jar = new JarFile( jarFile );
            Enumeration<JarEntry> entries = jar.entries();
            while ( entries.hasMoreElements() ) {
                String name = entries.nextElement().getName();
                // Only .xml entries count as MIB files here, with the same first-level-only rule
                // as getInternalNmmFiles.
                if ( name.startsWith( path ) && name.endsWith( ".xml" ) ) 
                {
                    String xmlFileName = name.substring( path.length() );
                    if ( !xmlFileName.contains( "/" ) )
                    {
                        al.add( xmlFileName );
                    }
                }
            }
            jar.close();

        } catch ( IOException e ) {
        }
        return al;
    }

    /**
     * This prefix is matched against jar entry names and joined to subpaths by plain
     * concatenation, so it must keep its trailing "/".
     */
    public String getPluginBaseDir()
    {
        // SeedPlugin root directory

        return "com/valtarex/seedPlugin/";
    }

    public String getPluginPropertiesFile()
    {
        // SeedPlugin properties file

        return "seedPduPlugin.properties";
    }

    public seedPduPlugin()
    {
        try 
        {
        	//Loading XmlApiPdu--CPGMIBMappingForPDUSchema.xml
            seedPduPlugin.xmlApiPdu =
                    XmlApi.getXmlApiPdu("/CPGMIBMappingForPDUSchema.xml");
        } catch (ApplicationException ex) 
        {
            // A failed schema load is only logged. Construction continues, and xmlApiPdu keeps
            // whatever value it had before.
            Trace.logError("seedPduPlugin", ex.getMessage());
        }
    	// Sub-NMMs
        m_ConfigManagement =
            new seedPduConfigManagement(
                this );
        m_OperationInterface =                      // Invoked for commands
            new seedPduOperationInterface(
                this );
    }
}
