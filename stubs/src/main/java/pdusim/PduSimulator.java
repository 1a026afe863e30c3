// Stand-in for the PDU device: an SNMP agent (SNMP4J) serving one simulated PDU from a data file, plus its firmware page.
package pdusim;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.snmp.AsnObjectIdentifier;
import com.valtarex.protocols.snmp.Mib;
import com.valtarex.protocols.snmp.MibNode;

/**
 * Usage: java pdusim.PduSimulator [--listen 127.0.0.1:161] [--data stubs/data/pdu.txt]
 * [--mib seedPlugin/.../mibs/seedPdu.xml] [--http-port 80]   (--http-port -1: no firmware page)
 *
 * Data file: one value per line, "name = value" for a scalar, "name[index] = value" for a row
 * (index dotted, e.g. st4OutletName[1.1.2] = Web server); names as in the MIB file; the value is
 * the rest of the line, trimmed, converted by the object's syntax (Integer: number or enum
 * symbol; OctetString: text, or "hex:00:1A:.." for raw bytes; ObjectIdentifier: dotted).
 * "http.user = ..." and "http.password = ..." set the firmware page's credentials.
 * Blank lines and lines starting with '#' are ignored.
 */
public class PduSimulator implements CommandResponder {

    public static final String DEFAULT_MIB = "seedPlugin/src/main/resources/com/valtarex/seedPlugin/mibs/seedPdu.xml";
    public static final String DEFAULT_DATA = "stubs/data/pdu.txt";
    private static final String MIB_RESOURCE = "/com/valtarex/seedPlugin/mibs/seedPdu.xml";
    static final long REBOOT_DELAY_MS = 3000;
    private static final int MAX_BULK_BINDINGS = 200;

    private static final String CTX = "PduSimulator";

    // instance OID -> current value; guarded by "this"
    private final TreeMap<OID, Variable> values = new TreeMap<OID, Variable>();
    private final Map<OID, Integer> rebootGenerations = new HashMap<OID, Integer>();
    private long startMillis = System.currentTimeMillis();
    private String httpUser = "admin";
    private String httpPassword = "admin";

    private final OID sysUpTime;
    private final OID sysReboot;
    private final OID firmwareVersion;
    private final OID securityMode;
    private final OID unitControl;
    private final OID outletControl;
    private final OID outletStatus;
    private final OID pwrState;
    private final OID controlLock;

    private Snmp snmp;
    private FirmwarePage firmwarePage;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "pdusim-timer");
        t.setDaemon(true);
        return t;
    });
    private int snmpPort;

    private PduSimulator() throws IOException {
        sysUpTime = scalarOf("mib-2.system.sysUpTime");
        sysReboot = scalarOf("st4SystemReboot");
        firmwareVersion = scalarOf("st4SystemFirmwareVersion");
        securityMode = scalarOf("st4SystemSecurityMode");
        unitControl = oidOf("st4UnitControlAction");
        outletControl = oidOf("st4OutletControlAction");
        outletStatus = oidOf("st4OutletStatus");
        pwrState = oidOf("lgpPduRcpEntryPwrState");
        controlLock = oidOf("lgpPduRcpEntryControlLock");
    }

    // ---------------------------------------------------------------- start / stop

    /**
     * Starts a simulator serving data; snmpPort 0 = any free port; httpPort 0 = any free port, -1 = none;
     * mib null = the default MIB file.
     */
    public static PduSimulator start(String address, int snmpPort, int httpPort, Path data, Path mib)
            throws IOException {
        InetAddress inet = InetAddress.getByName(address);
        if (!inet.isLoopbackAddress()) {
            throw new IllegalArgumentException("the PDU simulator binds only to loopback addresses, not " + address);
        }
        loadMib(mib);
        PduSimulator sim = new PduSimulator();
        sim.readData(data);
        sim.refreshDerived();
        sim.startSnmp(inet, snmpPort);
        if (httpPort >= 0) {
            try {
                sim.firmwarePage = FirmwarePage.start(sim, inet, httpPort);
            } catch (IOException e) {
                sim.stop();
                throw e;
            }
        }
        Trace.logInfo(CTX, "serving " + data + " on " + address + ":" + sim.snmpPort
                + (sim.firmwarePage != null ? ", firmware page on port " + sim.firmwarePage.getPort() : ""));
        return sim;
    }

    public int getSnmpPort() {
        return snmpPort;
    }

    /** The firmware page's port, or -1 when it was not started. */
    public int getHttpPort() {
        return firmwarePage == null ? -1 : firmwarePage.getPort();
    }

    public void stop() {
        if (firmwarePage != null) {
            firmwarePage.stop();
        }
        if (snmp != null) {
            try {
                snmp.close();
            } catch (IOException e) {
                Trace.logError(CTX, "closing the SNMP agent failed", e);
            }
        }
        timer.shutdownNow();
    }

    private static void loadMib(Path mib) throws IOException {
        if (mib != null) {
            try (InputStream in = Files.newInputStream(mib)) {
                Mib.load(in);
            }
            return;
        }
        for (Path p : new Path[] {Paths.get(DEFAULT_MIB), Paths.get("..", DEFAULT_MIB)}) {
            if (Files.isRegularFile(p)) {
                try (InputStream in = Files.newInputStream(p)) {
                    Mib.load(in);
                }
                return;
            }
        }
        try (InputStream in = PduSimulator.class.getResourceAsStream(MIB_RESOURCE)) {
            if (in == null) {
                throw new IOException("MIB file not found: " + DEFAULT_MIB + " (give --mib)");
            }
            Mib.load(in);
        }
    }

    private void startSnmp(InetAddress inet, int port) throws IOException {
        DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(inet, port));
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        snmp = new Snmp(dispatcher, transport);
        snmp.addCommandResponder(this);
        snmp.listen();
        snmpPort = transport.getListenAddress().getPort();
    }

    // ---------------------------------------------------------------- data file

    private void readData(Path data) throws IOException {
        List<String> lines = Files.readAllLines(data, StandardCharsets.UTF_8);
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0) {
                throw new IOException(data + ":" + (n + 1) + ": expected name = value");
            }
            String name = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (name.equals("http.user")) {
                httpUser = value;
            } else if (name.equals("http.password")) {
                httpPassword = value;
            } else {
                try {
                    OID oid = instanceOf(name);
                    MibNode node = MibNode.getNode(new AsnObjectIdentifier(oid.getValue()));
                    values.put(oid, toVariable(node, value));
                } catch (Exception e) {
                    throw new IOException(data + ":" + (n + 1) + ": " + e.getMessage(), e);
                }
            }
        }
        if (values.containsKey(sysUpTime)) {
            // the device has been up this long when the simulator starts
            startMillis -= ((TimeTicks) values.get(sysUpTime)).getValue() * 10;
        }
    }

    private static Variable toVariable(MibNode node, String value) {
        if (value.startsWith("hex:") && "OctetString".equals(node.getSyntax())) {
            String hex = value.substring(4).trim();
            return hex.isEmpty() ? new OctetString() : OctetString.fromHexString(hex, ':');
        }
        return node.toVariable(value);
    }

    /** OID of a named instance: scalar name -> .0, "x[1.2]" / "x.1.2" -> column + index. */
    private static OID instanceOf(String name) throws Exception {
        int[] oid = Mib.NameToOid(name).getOidValue();
        MibNode node = MibNode.getNode(new AsnObjectIdentifier(oid));
        if (node == null) {
            throw new IllegalArgumentException("not in the MIB: " + name);
        }
        if (node.isScalar() && Arrays.equals(oid, node.getOid().getOidValue())) {
            oid = Arrays.copyOf(oid, oid.length + 1);
        }
        return new OID(oid);
    }

    private static OID scalarOf(String name) throws IOException {
        try {
            return instanceOf(name);
        } catch (Exception e) {
            throw new IOException("the MIB lacks " + name, e);
        }
    }

    private static OID oidOf(String name) throws IOException {
        try {
            return new OID(Mib.NameToOid(name).getOidValue());
        } catch (Exception e) {
            throw new IOException("the MIB lacks " + name, e);
        }
    }

    // ---------------------------------------------------------------- SNMP

    @Override
    public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
        PDU request = event.getPDU();
        if (request == null) {
            return;
        }
        PDU response;
        synchronized (this) {
            refreshDerived();
            switch (request.getType()) {
                case PDU.GET:
                    response = get(request);
                    break;
                case PDU.GETNEXT:
                    response = getNext(request);
                    break;
                case PDU.GETBULK:
                    response = getBulk(request);
                    break;
                case PDU.SET:
                    response = set(request);
                    break;
                default:
                    return;
            }
        }
        if (event.getMessageProcessingModel() == MPv1.ID) {
            toV1(response);
        }
        response.setType(PDU.RESPONSE);
        response.setRequestID(request.getRequestID());
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                    event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(), response,
                    event.getMaxSizeResponsePDU(), event.getStateReference(), new StatusInformation());
            event.setProcessed(true);
        } catch (MessageException e) {
            Trace.logError(CTX, "cannot send response", e);
        }
    }

    private PDU get(PDU request) {
        PDU response = new PDU();
        for (VariableBinding vb : request.getVariableBindings()) {
            Variable v = values.get(vb.getOid());
            response.add(new VariableBinding(vb.getOid(), v != null ? v : missing(vb.getOid())));
        }
        return response;
    }

    /** noSuchInstance when the object has rows here, else noSuchObject. */
    private Variable missing(OID oid) {
        MibNode node = MibNode.getNode(new AsnObjectIdentifier(oid.getValue()));
        if (node != null) {
            OID column = new OID(node.getOid().getOidValue());
            OID next = values.higherKey(column);
            if (next != null && next.startsWith(column)) {
                return Null.noSuchInstance;
            }
        }
        return Null.noSuchObject;
    }

    private VariableBinding next(OID oid) {
        Map.Entry<OID, Variable> e = values.higherEntry(oid);
        return e == null ? new VariableBinding(oid, Null.endOfMibView) : new VariableBinding(e.getKey(), e.getValue());
    }

    private PDU getNext(PDU request) {
        PDU response = new PDU();
        for (VariableBinding vb : request.getVariableBindings()) {
            response.add(next(vb.getOid()));
        }
        return response;
    }

    private PDU getBulk(PDU request) {
        PDU response = new PDU();
        List<? extends VariableBinding> vbs = request.getVariableBindings();
        int nonRepeaters = Math.max(0, Math.min(request.getNonRepeaters(), vbs.size()));
        int maxRepetitions = Math.max(0, request.getMaxRepetitions());
        for (int i = 0; i < nonRepeaters; i++) {
            response.add(next(vbs.get(i).getOid()));
        }
        List<OID> cursors = new ArrayList<OID>();
        for (int i = nonRepeaters; i < vbs.size(); i++) {
            cursors.add(vbs.get(i).getOid());
        }
        for (int r = 0; r < maxRepetitions && !cursors.isEmpty(); r++) {
            if (response.size() + cursors.size() > MAX_BULK_BINDINGS) {
                break;
            }
            boolean allEnd = true;
            for (int j = 0; j < cursors.size(); j++) {
                VariableBinding vb = next(cursors.get(j));
                response.add(vb);
                cursors.set(j, vb.getOid());
                allEnd &= vb.getVariable().isException();
            }
            if (allEnd) {
                break;
            }
        }
        return response;
    }

    private PDU set(PDU request) {
        PDU response = new PDU();
        List<? extends VariableBinding> vbs = request.getVariableBindings();
        for (VariableBinding vb : vbs) {
            response.add(vb);
        }
        for (int i = 0; i < vbs.size(); i++) {
            int status = check(vbs.get(i));
            if (status != PDU.noError) {
                response.setErrorStatus(status);
                response.setErrorIndex(i + 1);
                Trace.logInfo(CTX, "SET " + vbs.get(i) + " refused: " + PDU.toErrorStatusText(status));
                return response;
            }
        }
        for (VariableBinding vb : vbs) {
            apply(vb.getOid(), vb.getVariable());
        }
        return response;
    }

    /** Validates one SET binding against the MIB and the device state. */
    private int check(VariableBinding vb) {
        OID oid = vb.getOid();
        Variable v = vb.getVariable();
        MibNode node = MibNode.getNode(new AsnObjectIdentifier(oid.getValue()));
        if (node == null || !node.isWritable()) {
            return PDU.notWritable;
        }
        Variable current = values.get(oid);
        if (current == null) {
            return PDU.noCreation;
        }
        if (current.getSyntax() != v.getSyntax()) {
            return PDU.wrongType;
        }
        if (!node.getSymbols().isEmpty() && !node.getSymbols().containsValue(String.valueOf(v.toInt()))) {
            return PDU.wrongValue;
        }
        if (oid.startsWith(securityMode) && !oneOf(v, "secure", "trustall")) {
            return PDU.wrongValue;
        }
        if (oid.startsWith(controlLock) && !oneOf(v, "locked", "unlocked")) {
            return PDU.wrongValue;
        }
        if (oid.startsWith(outletControl) && v.toInt() != 0 && isLocked(index(outletControl, oid))) {
            return PDU.inconsistentValue;
        }
        return PDU.noError;
    }

    private static boolean oneOf(Variable v, String... allowed) {
        return Arrays.asList(allowed).contains(v.toString());
    }

    private void apply(OID oid, Variable v) {
        values.put(oid, v);
        if (oid.startsWith(outletControl)) {
            control(index(outletControl, oid), v.toInt());
        } else if (oid.startsWith(unitControl)) {
            int[] unit = index(unitControl, oid);
            for (OID row : rows(pwrState)) {
                int[] outlet = index(pwrState, row);
                if (outlet.length > unit.length && Arrays.equals(Arrays.copyOf(outlet, unit.length), unit)
                        && !isLocked(outlet)) {
                    control(outlet, v.toInt());
                }
            }
        } else if (oid.startsWith(sysReboot) && v.toInt() == 1) {
            startMillis = System.currentTimeMillis();
            Trace.logInfo(CTX, "system reboot: sysUpTime restarts");
        }
        refreshDerived();
    }

    /** Outlet control: 1 on, 2 off, 3 reboot (off-pending-on, then on after REBOOT_DELAY_MS). */
    private void control(int[] outlet, int action) {
        OID state = new OID(pwrState.getValue(), outlet);
        if (!values.containsKey(state) || action == 0) {
            return;
        }
        final int generation = rebootGenerations.merge(state, 1, Integer::sum);
        if (action == 1) {
            values.put(state, new OctetString("on"));
        } else if (action == 2) {
            values.put(state, new OctetString("off"));
        } else if (action == 3) {
            values.put(state, new OctetString("off-pending-on"));
            timer.schedule(() -> {
                synchronized (PduSimulator.this) {
                    if (rebootGenerations.get(state) == generation
                            && "off-pending-on".equals(String.valueOf(values.get(state)))) {
                        values.put(state, new OctetString("on"));
                        refreshDerived();
                    }
                }
            }, REBOOT_DELAY_MS, TimeUnit.MILLISECONDS);
        }
        Trace.logInfo(CTX, "outlet " + new OID(outlet) + " -> " + values.get(state));
    }

    private boolean isLocked(int[] outlet) {
        Variable lock = values.get(new OID(controlLock.getValue(), outlet));
        return lock != null && "locked".equals(lock.toString());
    }

    /** sysUpTime since start or last reboot; st4OutletStatus from lock and power state. */
    private void refreshDerived() {
        values.put(sysUpTime, new TimeTicks((System.currentTimeMillis() - startMillis) / 10));
        for (OID row : rows(pwrState)) {
            int[] outlet = index(pwrState, row);
            String state = "on".equals(values.get(row).toString()) ? "on" : "off";
            values.put(new OID(outletStatus.getValue(), outlet),
                    new OctetString((isLocked(outlet) ? "locked" : "") + state));
        }
    }

    private List<OID> rows(OID column) {
        List<OID> rows = new ArrayList<OID>();
        for (OID oid : values.tailMap(column, false).keySet()) {
            if (!oid.startsWith(column)) {
                break;
            }
            rows.add(oid);
        }
        return rows;
    }

    private static int[] index(OID column, OID instance) {
        return Arrays.copyOfRange(instance.getValue(), column.size(), instance.size());
    }

    /** v1 has no exception values: the first one becomes error noSuchName at its index. */
    private static void toV1(PDU response) {
        List<? extends VariableBinding> vbs = response.getVariableBindings();
        for (int i = 0; i < vbs.size() && response.getErrorStatus() == 0; i++) {
            if (vbs.get(i).getVariable().isException()) {
                response.setErrorStatus(PDU.noSuchName);
                response.setErrorIndex(i + 1);
                vbs.get(i).setVariable(Null.instance);
            }
        }
    }

    // ---------------------------------------------------------------- firmware page support

    synchronized boolean checkCredentials(String user, String password) {
        return httpUser.equals(user) && httpPassword.equals(password);
    }

    synchronized void setFirmwareVersion(String version) {
        values.put(firmwareVersion, new OctetString(version));
        Trace.logInfo(CTX, "firmware version now " + version);
    }

    // ---------------------------------------------------------------- command line

    public static void main(String[] args) throws Exception {
        String listen = "127.0.0.1:161";
        String data = null;
        String mib = null;
        int httpPort = 80;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            String v = i + 1 < args.length ? args[i + 1] : null;
            if (v == null && !a.equals("--help")) {
                usage("missing value after " + a);
            }
            switch (a) {
                case "--listen":
                    listen = v;
                    break;
                case "--data":
                    data = v;
                    break;
                case "--mib":
                    mib = v;
                    break;
                case "--http-port":
                    httpPort = Integer.parseInt(v);
                    break;
                default:
                    usage(a.equals("--help") ? null : "unknown argument " + a);
            }
            i++;
        }
        int colon = listen.lastIndexOf(':');
        if (colon < 0) {
            usage("--listen takes address:port");
        }
        String address = listen.substring(0, colon);
        int port = Integer.parseInt(listen.substring(colon + 1));
        Path dataPath = data != null ? Paths.get(data) : defaultData();
        PduSimulator sim = start(address, port, httpPort, dataPath, mib != null ? Paths.get(mib) : null);
        Runtime.getRuntime().addShutdownHook(new Thread(sim::stop));
        System.out.println("PDU simulator: SNMP on " + address + ":" + sim.getSnmpPort()
                + (sim.getHttpPort() >= 0 ? ", firmware page http://" + address + ":" + sim.getHttpPort()
                        + "/protected/firmware/httpFirmwareUpload" : "") + ", data " + dataPath);
        Thread.currentThread().join();
    }

    private static Path defaultData() {
        Path p = Paths.get(DEFAULT_DATA);
        return Files.isRegularFile(p) ? p : Paths.get("data/pdu.txt");
    }

    private static void usage(String error) {
        if (error != null) {
            System.err.println(error);
        }
        System.err.println("usage: java pdusim.PduSimulator [--listen 127.0.0.1:161] [--data stubs/data/pdu.txt]"
                + " [--mib " + DEFAULT_MIB + "] [--http-port 80 | -1]");
        System.exit(error == null ? 0 : 2);
    }
}
