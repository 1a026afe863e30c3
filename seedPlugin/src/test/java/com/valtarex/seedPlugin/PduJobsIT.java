package com.valtarex.seedPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.protocols.snmp.MibAccess;
import com.valtarex.protocols.snmp.SnmpSession;
import com.valtarex.seedPlugin.nmms.enrollment.SecureModeOperation;
import com.valtarex.seedPlugin.nmms.firmware.FTPUploadHelper;
import com.valtarex.seedPlugin.nmms.info.PduInfoSupport;
import com.valtarex.seedPlugin.nmms.power.PduPowerSupport;
import hostsim.Console;
import hostsim.EntityStore;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import pdusim.PduSimulator;

/**
 * Every job run from the host console, through the packaged plug-in jar, against the PDU stand-in
 * (a fresh one for each test, so no test sees another's changes).
 */
public class PduJobsIT {

    /**
     * Baseline device data. restartPduWith writes changed copies to temporary files and leaves
     * this file as it is.
     */
    private static final Path DATA = Paths.get("../stubs/data/pdu.txt");
    /**
     * Given to every simulator. It is the plug-in's own MIB resource, so the device and the
     * plug-in resolve the same names.
     */
    private static final Path MIB = Paths.get("src/main/resources/com/valtarex/seedPlugin/mibs/seedPdu.xml");

    /**
     * Static so that the jar is loaded once and every test shares the same console.
     */
    private static File jar;
    private static Console console;
    private static String loadOutput;
    /**
     * Replaced by each startPdu call, so stopPdu always stops the latest simulator.
     */
    private PduSimulator pdu;

    @BeforeClass
    public static void loadPlugin() throws Exception {
        // Set before the Console is created, and equal to the SNMP port startPdu gives the
        // simulator.
        System.setProperty("snmp.port", "16161");
        // Location of the compiled plug-in class. The assertion makes a run from class directories
        // fail here, because the load test needs a real jar.
        jar = new File(seedPduPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        assertTrue("the job tests run against the packaged jar", jar.getName().endsWith(".jar"));
        console = new Console(jar);
        // Captured once so the load test can inspect what loading printed.
        loadOutput = console.takeOutput();
    }

    @Before
    public void startPdu() throws Exception {
        startPdu(DATA);
    }

    private void startPdu(Path data) throws Exception {
        // Port 80 matches the fixed port FTPUploadHelper posts firmware to. Tests that start a
        // second device pass -1 for this port.
        pdu = PduSimulator.start("127.0.0.1", 16161, 80, data, MIB);
        // Discovery stores the entities that later commands look up by name, such as pdu-lab-1.
        run("discover 127.0.0.1");
    }

    @After
    public void stopPdu() {
        // Stopping after each test lets the next simulator take the same address and ports.
        pdu.stop();
    }

    private static String run(String line) {
        return console.execute(line);
    }

    private static Object snmpGet(String name) throws Exception {
        return new MibAccess(new SnmpSession("127.0.0.1", "public")).get(name);
    }

    @Test
    public void loadReadsMappingAndPluginFilesFromTheJar() throws Exception {
        assertTrue(loadOutput, loadOutput.contains("nmm files [seedPdu.xml]"));
        assertTrue(loadOutput, loadOutput.contains("mib files [seedPdu.xml]"));
        assertEquals("SEED-8S", seedPduPlugin.xmlApiPdu.getNMMXMLInformationType()
                .getSupportedModelsConfigurationSection().getModelConfiguration().get(0).getUniqueId());
        // a jar installed under a path with a space, loaded by the README's console in its own JVM
        Path copy = Files.createTempDirectory("plugin dir").resolve(jar.getName());
        // createTempDirectory("plugin dir") puts a space in the copied jar's path.
        Files.copy(jar.toPath(), copy);
        File out = Files.createTempFile("console", ".txt").toFile();
        // From here on, the local Process named console shadows the static field of the same name.
        Process console = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                "../stubs/target/stubs-1.0.jar" + File.pathSeparator + "../stubs/target/lib/*" + File.pathSeparator + "target/lib/*",
                "hostsim.Console", copy.toString()).redirectErrorStream(true).redirectOutput(out).start();
        // Closing standard input leaves the console with no commands, and the process must exit
        // within 60 seconds.
        console.getOutputStream().close();
        assertTrue(console.waitFor(60, TimeUnit.SECONDS));
        String printed = Files.readString(out.toPath());
        // The two lines must be adjacent, separated by a plain \n.
        assertTrue(printed, printed.contains("nmm files [seedPdu.xml]\nmib files [seedPdu.xml]"));
    }

    @Test
    public void enrollClassifiesTheUnitSoOperationsRun() {
        // The same operation fails with error 1001 before enrollment, so the later success shows
        // that enrollment allows it.
        assertTrue(run("operate pdu-lab-1 \"Web server\" avctPowerOff").startsWith("error 1001"));
        assertEquals("{AvctClassification=avctUnit}\n", run("enroll pdu-lab-1"));
        assertEquals("done\n", run("operate pdu-lab-1 \"Web server\" avctPowerOff"));
        assertEquals("2\n", run("powerstate \"Web server\""));
    }

    @Test
    public void discoverBuildsApplianceCascadeAndOutlets() {
        // Run again to capture the output, because startPdu discards the result of its own
        // discover.
        String out = run("discover 127.0.0.1");
        assertTrue(out, out.startsWith("pdu-lab-1 (category 1) {"));
        for (String property : new String[] {"sysDescr=Seed Power PDU", "sysObjectId=1.3.6.1.4.1.99999.1.1",
                "serialNumber=SP8S-0001234", "modelNumber=SEED-8S", "type=SEED-8S", "macAddress1=00:1A:2B:3C:4D:5E",
                "securityMode=trustall", "managable=true", "browserURL=https://localhost/rpm/obwi/",
                "genericCascadeSwitched=true", "genericPduSwitched=true", "genericPduMonitored=true"}) {
            assertTrue(property, out.contains(property));
        }
        // default "Receptacle n" outlets take the standard unit-bank-outlet name
        assertTrue(out, out.contains("port 3 type 3 index 1.1.3:\n    Receptacle 1-1-3 (category 2)"));
        assertTrue(out, out.contains("Receptacle 1-1-3 (category 2) {category=2, name=Receptacle 1-1-3} ext"));
        assertTrue(out, out.contains("default=true"));
        // metered-only outlets get connection type 100 and no switched flag
        assertTrue(out, out.contains("port 4 type 100 index 1.1.4:\n    Receptacle 1-1-4 (category 2) {category=2, "
                + "name=Receptacle 1-1-4} ext {genericPduMonitored=true, genericPduOutletIdx=1.1.4}"));
        // the cascaded unit, typed from the model list, with its own outlets
        assertTrue(out, out.contains("port 2 type 4 index 2:\n    Expansion (category 3)"));
        assertTrue(out, out.contains("type=seedExpansion4M"));
        assertTrue(out, out.contains("      port 1 type 3 index 2.1.1:\n        Backup NAS"));
        // The cascade unit is also listed as a unit of its own, with both categories.
        assertTrue(run("units").contains("Expansion [avctCategoryAppliance, avctCategoryCascade]"));
    }

    @Test
    public void anUninitializedSysNameGivesModelAndMacAsADefaultName() throws Exception {
        // With this sysName the appliance gets a name built from model and MAC, while the sysName
        // property keeps the device's value.
        restartPduWith("mib-2.system.sysName = pdu-lab-1", "mib-2.system.sysName = Uninitialized");
        String out = run("discover 127.0.0.1");
        assertTrue(out, out.startsWith("SEED-8S 00:1A:2B:3C:4D:5E (category 1)"));
        assertTrue(out, out.contains("sysName=Uninitialized"));
        assertTrue(out, out.contains("default=true managable=true\n  port 1"));
    }

    @Test
    public void discoveryAndStatusGoOnWhenThePduOmitsValues() throws Exception {
        // Line/replacement pairs. Each "" blanks a line, dropping sysName, unit 2's serial number
        // and capabilities, and the power state of outlet 1.1.3.
        restartPduWith("mib-2.system.sysName = pdu-lab-1", "", "st4UnitSerialNumber[2] = SP4M-0005678", "",
                "st4UnitCapabilities[2] = switched,metered", "", "lgpPduRcpEntryPwrState[1.1.3] = off", "");
        String out = run("discover 127.0.0.1");
        assertTrue(out, out.startsWith("SEED-8S 00:1A:2B:3C:4D:5E (category 1)"));
        assertFalse(out, out.contains("sysName="));
        assertTrue(out, out.contains("port 3 type 3 index 1.1.3:\n    Receptacle 1-1-3 (category 2)"));
        assertTrue(out, out.contains("port 2 type 4 index 2:\n    Expansion (category 3)"));
        // Without unit 2's capabilities line, the cascade flag for switching is no longer set.
        assertFalse(out, out.contains("genericCascadeSwitched"));
        // The appliance is now addressed by its generated model-and-MAC name.
        out = run("status \"SEED-8S 00:1A:2B:3C:4D:5E\"");
        // Only the presence of the outlet's row is checked, because its state line was removed.
        assertTrue(out, out.contains("port 3 [1.1.3] avctPower connection status="));
    }

    @Test
    public void discoverOfAnUnsupportedPduGivesError101AndStoresNothing() throws Exception {
        // A second device on another address shares the SNMP port, with -1 for HTTP.
        PduSimulator other = PduSimulator.start("127.0.0.2", 16161, -1, Paths.get("../stubs/data/other.txt"), MIB);
        try {
            assertTrue(run("discover 127.0.0.2").startsWith("error 101"));
            // Every stored entity still has the first device's address, so the failed discover
            // stored nothing.
            for (String name : EntityStore.getInstance().names()) {
                assertEquals("127.0.0.1", EntityStore.getInstance().get(name).get("AvctAddress"));
            }
        } finally {
            // Stopped in finally so a failed assertion cannot leave the second device running for
            // later tests.
            other.stop();
        }
    }

    @Test
    public void statusShowsEachOutletsState() {
        // Enrollment comes first because operations are refused until then.
        run("enroll pdu-lab-1");
        run("operate pdu-lab-1 \"Web server\" avctPowerOff");
        String out = run("status pdu-lab-1");
        // The tree follows PduStatusSupport: unit 1 at the root, the cascade as an avctSpc
        // connection with index 2, and each outlet under its own unit. The outlet codes follow
        // Outlet.getConnectionStatus: 3 for the outlet just switched off, 2 for on and 4 for
        // locked on.
        assertTrue(out, out.startsWith("avctCategoryPdu 1 status=2\n"));
        assertTrue(out, out.contains("port 1 [1.1.1] avctPower connection status=3"));
        assertTrue(out, out.contains("port 2 [1.1.2] avctPower connection status=2"));
        assertTrue(out, out.contains("port 4 [1.1.4] powerConnectionMeteredOnly connection status=2"));
        assertTrue(out, out.contains("port 5 [1.2.1] avctPower connection status=4"));
        assertTrue(out, out.contains("port 2 [2] avctSpc connection status=2 -> avctCategoryPdu 2"));
        assertTrue(out, out.contains("        port 2 [2.1.2] avctPower connection status=3"));
    }

    @Test
    public void supportedOperationsFollowTheUnitKind() {
        // Each row holds an element name, an operation and the expected "true" or "false". The
        // rows cover the appliance, the cascade unit, a switched outlet and the metered-only
        // outlet 1-1-4.
        String[][] cases = {
            {"pdu-lab-1", "avctDelete", "true"}, {"Web server", "avctSecureEnable", "true"},
            {"pdu-lab-1", "avctReboot", "true"}, {"pdu-lab-1", "genericPduPowerCycle", "true"},
            {"pdu-lab-1", "avctPowerOn", "true"}, {"pdu-lab-1", "avctDataMonitoring", "true"},
            {"pdu-lab-1", "multiThresholds", "false"},
            {"Expansion", "genericPduPowerOff", "true"}, {"Expansion", "avctReboot", "false"},
            {"Web server", "avctPowerCycle", "true"}, {"Web server", "genericPduPowerOn", "false"},
            {"Receptacle 1-1-4", "avctPowerOn", "false"}, {"Receptacle 1-1-4", "MULTIthresholds", "true"},
            {"Receptacle 1-1-4", "avctDataMonitoring", "true"}};
        for (String[] c : cases) {
            assertEquals(c[0] + " " + c[1], c[2] + "\n", run("supported \"" + c[0] + "\" " + c[1]));
        }
    }

    @Test
    public void supportedThroughASwitchedCascadeWhenTheMainUnitIsNotSwitched() throws Exception {
        // Edits the stored entity map directly instead of going through the console, to reach the
        // cascade fallback.
        Map appliance = EntityStore.getInstance().get("pdu-lab-1");
        ((Map) appliance.get("AvctExtendedProperties")).remove("genericPduSwitched");
        // Built with a null argument. Only its isOperationSupportedByElement answers are used.
        seedPduOperationInterface ops = new seedPduOperationInterface(null);
        // Without genericPduSwitched, avctPowerOff is still supported through
        // genericCascadeSwitched, but the unit's own genericPduPowerOff is not.
        assertTrue(ops.isOperationSupportedByElement("avctPowerOff", appliance));
        assertFalse(ops.isOperationSupportedByElement("genericPduPowerOff", appliance));
        ((Map) appliance.get("AvctExtendedProperties")).remove("genericCascadeSwitched");
        // With both switched flags gone, power off is no longer supported.
        assertFalse(ops.isOperationSupportedByElement("avctPowerOff", appliance));
        // An empty category list turns off data monitoring support.
        appliance.put("AvctCategory", new java.util.ArrayList());
        assertFalse(ops.isOperationSupportedByElement("avctDataMonitoring", appliance));
    }

    @Test
    public void performOperationReachesRebootPduAndOutletPower() throws Exception {
        run("enroll pdu-lab-1");
        // The reboot is proven by sysUpTime, read straight from the device, falling below its
        // earlier value.
        long before = (Long) snmpGet("mib-2.system.sysUpTime");
        assertEquals("done\n", run("operate pdu-lab-1 pdu-lab-1 avctReboot"));
        assertTrue((Long) snmpGet("mib-2.system.sysUpTime") < before);

        // off is a whole-PDU command for unit 2 only; the locked outlet keeps its state
        assertEquals("done\n", run("operate pdu-lab-1 Expansion genericPduPowerOff"));
        // Powering off unit 2 leaves unit 1's outlets, such as Web server, unchanged.
        assertEquals("2\n", run("powerstate \"Backup NAS\""));
        assertEquals("1\n", run("powerstate \"Web server\""));
        // on goes outlet by outlet
        assertEquals("done\n", run("operate pdu-lab-1 Expansion avctPowerOn"));
        assertEquals("1\n", run("powerstate \"Backup NAS\""));
        assertEquals("1\n", run("powerstate \"Receptacle 2-1-2\""));
        assertEquals("done\n", run("operate pdu-lab-1 pdu-lab-1 avctPowerOff"));
        assertEquals("2\n", run("powerstate \"Web server\""));
        assertEquals("12\n", run("powerstate \"Core switch\""));
        // a single outlet through the Power feature
        assertEquals("done\n", run("operate pdu-lab-1 \"DB server\" avctPowerOn"));
        assertEquals("1\n", run("powerstate \"DB server\""));
        // a whole-PDU off that the PDU refuses goes outlet by outlet instead
        restartPduWith("st4UnitControlAction[2] = none", "");
        run("enroll pdu-lab-1");
        assertEquals("done\n", run("operate pdu-lab-1 Expansion genericPduPowerOff"));
        assertEquals("2\n", run("powerstate \"Backup NAS\""));
    }

    @Test
    public void powerStateReadsStateAndLock() {
        run("enroll pdu-lab-1");
        assertEquals("1\n", run("powerstate \"Web server\""));
        assertEquals("2\n", run("powerstate \"Receptacle 1-1-3\""));
        assertEquals("12\n", run("powerstate \"Core switch\""));
        run("operate pdu-lab-1 \"Web server\" avctPowerCycle");
        assertEquals("5\n", run("powerstate \"Web server\""));
        // Direct calls with an index, an expected state code, and the state and lock text. Neither
        // combination is expected to match.
        assertFalse(new PduPowerSupport().inCorrectState("1.1.1", 2, "on", "unlocked"));
        assertFalse(new PduPowerSupport().inCorrectState("1.1.3", 1, "off", "unlocked"));
    }

    @Test
    public void rebootAndWait() throws Exception {
        long start = System.currentTimeMillis();
        // The wait form returns only once the reboot has been seen.
        assertEquals("done\n", run("reboot pdu-lab-1 wait"));
        // it returned on the first poll that saw sysUpTime drop, not at the timeout
        assertTrue(System.currentTimeMillis() - start < 60000);
    }

    @Test
    public void powerDataIsComputedFromTheReadings() {
        // Each metrics command puts its result on the last output line, which last() picks out.
        assertEquals("{AvctDataPropertyModel=SEED-8S, AvctDataPropertyNumCircuits=2, AvctDataPropertyNumOutlets=8, "
                + "AvctDataPropertyNumPhases=1, AvctDataPropertyOutletsPerCircuit=4, AvctDataPropertyVendor=Seed Power}",
                last(run("metrics properties pdu-lab-1")));
        assertEquals("{avctPowerAmps=7, avctPowerOverall=1817, avctPowerPduStatus=avctOnline, avctPowerVoltsEst=230, "
                + "avctPowerVoltsRead=230, avctPowerWattsEst=1817, avctPowerWattsRead=1817}",
                last(run("metrics overall pdu-lab-1")));
        String phase = last(run("metrics phase pdu-lab-1"));
        // Phase and bank results hold one entry each per phase or bank, so only a single entry of
        // each is checked.
        assertTrue(phase, phase.contains("1={avctPowerAmps=4.8, avctPowerPduStatus=avctOnline, avctPowerWattsRead=1104"));
        String bank = last(run("metrics bank pdu-lab-1"));
        assertTrue(bank, bank.contains("1.2={avctPowerAmps=5.2, avctPowerWattsRead=1196, avctPowerVoltsRead=230}"));
        String outlet = last(run("metrics outlet Expansion"));
        // Both outlets of the cascade unit are reported. The off outlet 2.1.2 reads 0 amps and
        // offline.
        assertTrue(outlet, outlet.startsWith("{2.1.1={avctPowerOverCurrentState=8, avctPowerAmps=1.4, "));
        assertTrue(outlet, outlet.contains("2.1.2={avctPowerOverCurrentState=8, avctPowerAmps=0, avctPowerTurnOnInterval=2, "
                + "avctPowerPduStatus=avctOffline"));
        assertEquals("{avctEnvHumidity={1.1=40}, avctEnvTempC={1.1=25.0}}", last(run("metrics sensor pdu-lab-1")));
        assertEquals("{avctPowerAmps=1.2, avctPowerPduStatus=avctOnline, avctPowerTurnOnInterval=0, avctPowerVoltsRead=230, "
                + "avctPowerWattsRead=276}", last(run("metrics single \"Web server\"")));
        assertEquals("{avctPowerAmps=0, avctPowerPduStatus=avctOffline, avctPowerTurnOnInterval=4, avctPowerVoltsRead=230, "
                + "avctPowerWattsRead=0}", last(run("metrics single \"Receptacle 1-1-3\"")));
    }

    /** Restarts the PDU stand-in with lines of its data file changed: each line, then what it becomes. */
    private void restartPduWith(String... linesAndChanges) throws Exception {
        // The running device is stopped first so the restarted one can take the same address and
        // ports.
        pdu.stop();
        Path data = Files.createTempFile("pdu", ".txt");
        String text = Files.readString(DATA);
        // Arguments are taken two at a time, so an odd count fails on the missing replacement.
        // String.replace changes every occurrence, and "" blanks a line's text while its line
        // break stays.
        for (int i = 0; i < linesAndChanges.length; i += 2) {
            text = text.replace(linesAndChanges[i], linesAndChanges[i + 1]);
        }
        Files.writeString(data, text);
        // startPdu also rediscovers, so the stored entities reflect the changed data.
        startPdu(data);
    }

    @Test
    public void powerDataOfAnUnmonitoredUnitIsNull() {
        // Removing genericPduMonitored and saving the entity back makes every metrics kind print
        // null.
        Map appliance = EntityStore.getInstance().get("pdu-lab-1");
        ((Map) appliance.get("AvctExtendedProperties")).remove("genericPduMonitored");
        EntityStore.getInstance().update(appliance);
        for (String kind : new String[] {"overall", "phase", "bank", "outlet", "sensor"}) {
            assertEquals(kind, "null\n", run("metrics " + kind + " pdu-lab-1"));
        }
    }

    @Test
    public void macAndVersionInformation() throws Exception {
        assertEquals("00:1A:2B:3C:4D:5E\n", run("mac pdu-lab-1"));
        // The version command gives an empty map for this device.
        assertEquals("{}\n", run("version pdu-lab-1"));
        PduSimulator other = PduSimulator.start("127.0.0.2", 16161, -1, Paths.get("../stubs/data/other.txt"), MIB);
        try {
            Map controller = new HashMap();
            controller.put("AvctAddress", "127.0.0.2");
            // A controller map holding only the second device's address yields an empty MAC
            // string.
            assertEquals("", new PduInfoSupport().getMacAddress(controller, controller));
        } finally {
            other.stop();
        }
    }

    @Test
    public void trapsBecomeEventsWithSymbolArguments() {
        // The enterprise, generic and specific numbers select event seedPdu.1. The two bindings
        // become its arguments, and the second value appears as a symbol rather than a number.
        String out = run("trap pdu-lab-1 1.3.6.1.4.1.99999.2.100 6 1 1.3.6.1.4.1.99999.2.6.1.1.2.1.1.2=DB "
                + "1.3.6.1.4.1.99999.2.6.1.1.5.1.1.2=2");
        assertTrue(out, out.contains("AvctEventArgs=[DB, off], AvctEventName=seedPdu.1, AvctEventUnit=pdu-lab-1"));
        // A trailing dot on the enterprise and an unknown binding still give an event named from
        // specific number 7, but with empty arguments.
        out = run("trap pdu-lab-1 1.3.6.1.4.1.99999.2.100. 6 7 1.3.6.1.4.1.99999.2.6.1.1.2.1.1.2=DB x=y");
        assertTrue(out, out.contains("AvctEventArgs=[, ], AvctEventName=seedPdu.7"));
        // An unrelated enterprise gives no event at all.
        assertEquals("no event\n", run("trap pdu-lab-1 1.3.6.1.4.1.311 6 1"));
    }

    @Test
    public void pushedNamesAreStoredOnThePdu() {
        // Names are pushed by key. avctPower[index] names an outlet, the nested
        // origin[unit[index]] names a cascade outlet, and unit[index] names a unit. Deeper nesting
        // is rejected.
        assertEquals("pulled Printer\n", run("push pdu-lab-1 avctPower[1.1.3] Printer"));
        assertEquals("pulled Rack B\n", run("push pdu-lab-1 \"origin[2[2.1.4]]\" \"Rack B\""));
        assertEquals("pulled Expansion-B\n", run("push pdu-lab-1 unit[2] Expansion-B"));
        assertTrue(run("push pdu-lab-1 x[y[z[w]]] foo").startsWith("error"));
        // Rediscovery reads names from the device, so seeing the pushed names here shows they were
        // stored on it.
        String out = run("discover 127.0.0.1");
        assertTrue(out, out.contains("Printer (category 2)"));
        assertTrue(out, out.contains("Rack B (category 2)"));
        assertTrue(out, out.contains("Expansion-B (category 3)"));
    }

    @Test
    public void secureModeOnAndOff() throws Exception {
        // Secure mode appears in discovery as securityMode=secure and managable=false. Turning it
        // off restores the sysName-named appliance and the device's trustall mode.
        assertEquals("done\n", run("secure pdu-lab-1 on"));
        assertTrue(run("discover 127.0.0.1").contains("securityMode=secure,"));
        assertTrue(run("discover 127.0.0.1").contains("managable=false"));
        assertEquals("done\n", run("secure pdu-lab-1 off"));
        assertTrue(run("discover 127.0.0.1").startsWith("pdu-lab-1 (category 1) {"));
        assertEquals("trustall", snmpGet("st4SystemSecurityMode"));
        try {
            // A direct call with no unit and empty properties must throw NmmOperationException.
            new SecureModeOperation().enroll(null, true, new Properties());
            fail("missing properties must be refused");
        } catch (NmmOperationException expected) {
        }
    }

    @Test
    public void firmwareUpgradeResultCodes() throws Exception {
        Path image = Files.createTempFile("fw", ".bin");
        Files.writeString(image, "2.0.1\n");
        Path empty = Files.createTempFile("empty", ".bin");
        // With the avctConfig argument the command returns an empty map and no file status.
        assertEquals("{}\n", run("firmware pdu-lab-1 " + image + " avctConfig"));
        // The OBWI card stores the username and password, and the wrong password leads to the
        // first error status below.
        run("card obwi pdu-lab-1 save obwiUsername=admin obwiPassword=wrong");
        assertEquals("{AvctClassification=avctFileOperation, AvctFileStatus=task.migrate.status.flash.result.43}\n",
                run("firmware pdu-lab-1 " + image));
        run("card obwi pdu-lab-1 save obwiUsername=admin obwiPassword=admin");
        // An empty image file gives the no-reason failure status.
        assertEquals("{AvctClassification=avctFileOperation, AvctFileStatus=task.migrate.status.flash.failed.noreason}\n",
                run("firmware pdu-lab-1 " + empty));
        // A successful upload returns only the classification. The device then reports the image's
        // text, 2.0.1, as its firmware version.
        assertEquals("{AvctClassification=avctFileOperation}\n", run("firmware pdu-lab-1 " + image));
        assertEquals("2.0.1", snmpGet("st4SystemFirmwareVersion"));
        // a controller the host cannot build a unit from is reported as such
        Map file = new HashMap();
        file.put("AvctFileName", image.toString());
        try {
            // FTPUploadHelper's constructor rethrows the NmmOperationException raised when no Unit
            // can be built from the null controller map.
            new FTPUploadHelper(null, file);
            fail("a missing controller must be refused");
        } catch (NmmOperationException expected) {
        }
    }

    @Test
    public void snmpSettingsCard() {
        // A fresh unit populates every SNMP field empty except the read community.
        assertTrue(run("card snmp pdu-lab-1 populate").startsWith("{SNMPversionPrompt=, authPassword=, authProtocol=, "
                + "privPassword=, privProtocol=, read=public, securityLevel=, userName=, write=}\n"));
        String saved = run("card snmp pdu-lab-1 save SNMPversionPrompt=SNMPv1 read=public write=private");
        assertEquals("ok\n", saved);
        // An SNMPv1 save without a read community is refused with an error on read.
        assertTrue(run("card snmp pdu-lab-1 save SNMPversionPrompt=SNMPv1 write=other").startsWith("errors {read="));
        // An SNMPv3 save without a user name lists userName among its errors.
        assertTrue(run("card snmp pdu-lab-1 save SNMPversionPrompt=SNMPv3 read=public").contains("userName="));
        assertEquals("ok\n", run("card snmp pdu-lab-1 save SNMPversionPrompt=SNMPv3 userName=ops authPassword=a1 "
                + "authProtocol=SHA privProtocol=AES securityLevel=authPriv"));
        String out = run("card snmp pdu-lab-1 populate");
        assertTrue(out, out.startsWith("{SNMPversionPrompt=SNMPv3, authPassword=a1, authProtocol=SHA, privPassword=, "
                + "privProtocol=AES, read=public, securityLevel=authPriv, userName=ops, write=private}"));
        // Options come out in the insertion order of Unit's LinkedHashMaps, SHA before MD5 and AES
        // before DES, each with its localized label.
        assertTrue(out, out.contains("options authProtocol {SHA=HMAC-SHA, MD5=HMAC-MD5}\n"
                + "options privProtocol {AES=AES-128, DES=DES-CBC}\noptions securityLevel {noAuthNoPriv="));
    }

    @Test
    public void obwiCard() {
        // A port number containing a letter is refused, and the populate below shows that nothing
        // was saved.
        assertTrue(run("card obwi pdu-lab-1 save obwiUsername=admin obwiPortNumber=8o").startsWith("errors {obwiPortNumber="));
        // With no port or relative URL stored, the URL holds only the protocol and the address.
        assertEquals("{obwiPassword=, obwiPortNumber=, obwiRelativeUrl=, obwiUrl=http://127.0.0.1/, obwiUsername=}\nok\n",
                run("card obwi pdu-lab-1 populate"));
        assertEquals("ok\n", run("card obwi pdu-lab-1 save obwiUsername=admin obwiPassword=pw obwiPortNumber=8080 obwiRelativeUrl=ui"));
        assertEquals("{obwiPassword=pw, obwiPortNumber=8080, obwiRelativeUrl=ui, obwiUrl=http://127.0.0.1:8080/ui, "
                + "obwiUsername=admin}\nok\n", run("card obwi pdu-lab-1 populate"));
        assertEquals("ok\n", run("card obwi pdu-lab-1 launch"));
        Map appliance = EntityStore.getInstance().get("pdu-lab-1");
        // An IPv6 address is bracketed in the URL. The address is restored afterwards so the
        // remaining steps use 127.0.0.1.
        appliance.put("AvctAddress", "::1");
        EntityStore.getInstance().update(appliance);
        assertTrue(run("card obwi pdu-lab-1 populate").contains("obwiUrl=http://[::1]:8080/ui,"));
        appliance.put("AvctAddress", "127.0.0.1");
        EntityStore.getInstance().update(appliance);
        // fields left out of a save are stored empty
        assertEquals("ok\n", run("card obwi pdu-lab-1 save obwiUsername=admin obwiPassword=admin"));
        assertEquals("{obwiPassword=admin, obwiPortNumber=, obwiRelativeUrl=, obwiUrl=http://127.0.0.1/, obwiUsername=admin}\nok\n",
                run("card obwi pdu-lab-1 populate"));
        assertEquals("ok\n", run("card obwi pdu-lab-1 launch"));
    }

    private static String last(String out) {
        // split drops trailing empty strings, so output ending in \n still yields its last text
        // line.
        String[] lines = out.split("\n");
        return lines[lines.length - 1];
    }
}
