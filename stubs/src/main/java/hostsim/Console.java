// Stand-in for the host server's side of the plug-in: loads the plug-in jar, then runs one job per
// command line read from standard input and prints what came back.
package hostsim;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.genericPduPlugin.controllers.BaseController;
import com.valtarex.genericPduPlugin.genericPduPlugin;
import com.valtarex.genericPduPlugin.nmms.control.AbstractControlSupport;
import com.valtarex.genericPduPlugin.nmms.discover.AbstractDiscoverSupport;
import com.valtarex.genericPduPlugin.nmms.discover.DiscoveredConnection;
import com.valtarex.genericPduPlugin.nmms.discover.DiscoveredUnit;
import com.valtarex.genericPduPlugin.nmms.enrollment.SecureModeOperation;
import com.valtarex.genericPduPlugin.nmms.info.AbsInfoFeature;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.nmms.power.AbsPowerMetricsFeature;
import com.valtarex.genericPduPlugin.nmms.power.AbsPowerPduControl;
import com.valtarex.genericPduPlugin.nmms.pushpull.AbsPushPullFeature;
import com.valtarex.genericPduPlugin.nmms.status.AbsUnitStatusFeature;
import com.valtarex.genericPduPlugin.nmms.traps.AbstractTrapSupport;
import com.valtarex.genericPduPlugin.services.Nmm;
import com.valtarex.genericPduPlugin.services.NmmOperationException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Console {

    public static final String PLUGIN_CLASS = "com.valtarex.seedPlugin.seedPduPlugin";

    private final genericPduPlugin m_plugin;
    private final ClassLoader m_loader;
    private final EntityStore m_store = EntityStore.getInstance();
    private final StringBuilder m_out = new StringBuilder();

    /**
     * Loads the plug-in as the host does: a class loader over the jar and the jars in lib/ beside it,
     * the plug-in class constructed with it as context loader, then its properties, MIB and NMM files.
     */
    public Console(File pluginJar) throws Exception {
        List<URL> urls = new ArrayList<URL>();
        urls.add(pluginJar.toURI().toURL());
        File[] libs = new File(pluginJar.getParentFile(), "lib").listFiles();
        for (File lib : libs == null ? new File[0] : libs) {
            urls.add(lib.toURI().toURL());
        }
        m_loader = new URLClassLoader(urls.toArray(new URL[0]), Console.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(m_loader);
        File jettyHome = Files.createTempDirectory("host").toFile();
        new File(jettyHome, "data/files").mkdirs();
        System.setProperty("jetty.home", jettyHome.getPath());
        m_plugin = (genericPduPlugin) Class.forName(PLUGIN_CLASS, true, m_loader).getConstructor().newInstance();
        m_plugin.load();
        println("plugin " + m_plugin.getClass().getName());
        println("nmm files " + m_plugin.getInternalNmmFiles());
        println("mib files " + m_plugin.getMibFiles());
        println("properties " + m_plugin.getPluginPropertiesFile());
    }

    public static void main(String[] args) throws Exception {
        Console console = new Console(new File(args.length > 0 ? args[0] : "seedPlugin/target/seedPlugin-1.0.jar"));
        System.out.print(console.takeOutput());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            System.out.print(console.execute(line));
        }
    }

    /** Runs one command line (words, or "quoted words" for names with spaces) and returns what it printed. */
    public String execute(String line) {
        List<String> words = new ArrayList<String>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
        while (m.find()) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        String[] a = words.toArray(new String[0]);
        try {
            run(a);
        } catch (DSViewException e) {
            println("error " + e.getErrorCode() + ": " + e.getMessage());
        } catch (NmmOperationException e) {
            println("error " + e.getErrorCode() + ": " + e.getMessage());
        } catch (Exception e) {
            println("error: " + e);
        }
        return takeOutput();
    }

    public String takeOutput() {
        String s = m_out.toString();
        m_out.setLength(0);
        return s;
    }

    private void run(String[] a) throws Exception {
        Nmm nmm = m_plugin.getNmms().get(0);
        switch (a[0]) {
        case "discover": {
            AbstractDiscoverSupport ds = (AbstractDiscoverSupport) nmm.getFeatureInterface("Discover");
            DiscoveredUnit du = ds.discover(a[1], "public", new HashMap());
            printUnit(du, "");
            println("stored " + m_store.store(du, a[1], "public"));
            break;
        }
        case "units":
            for (String name : m_store.names()) {
                println(name + " " + m_store.get(name).get("AvctCategory"));
            }
            break;
        case "enroll": {
            Map result = m_plugin.getConfigManagement().enroll(entity(a[1]), new HashMap());
            m_store.setClassification(a[1], (String) result.get("AvctClassification"));
            println(sorted(result));
            break;
        }
        case "status":
            println(((AbsUnitStatusFeature) nmm.getFeatureInterface("Status")).getStatusInformation(unit(a[1])));
            break;
        case "supported":
            println(m_plugin.getOperationInterface().isOperationSupportedByElement(a[2], entity(a[1])));
            break;
        case "operate":
            m_plugin.getOperationInterface().performOperation(entity(a[1]), entity(a[2]), a[3]);
            println("done");
            break;
        case "powerstate":
            println(((AbsPowerPduControl) nmm.getFeatureInterface("PduPower"))
                    .getPowerState(new Unit(m_store.controllerOf(a[1])), unit(a[1])));
            break;
        case "reboot":
            ((AbstractControlSupport) nmm.getFeatureInterface("Control"))
                    .performOperation(unit(a[1]), a.length > 2 && a[2].equals("wait") ? "RebootAndWait" : "Reboot", null);
            println("done");
            break;
        case "metrics": {
            String method = Map.of("properties", "getPduDataProperties", "overall", "getPduOverallPower",
                    "phase", "getPduPhasePower", "bank", "getPduBankPower", "outlet", "getPduOutletPower",
                    "sensor", "getPduSensorData", "single", "getSingleOutletPower").get(a[1]);
            Method m = AbsPowerMetricsFeature.class.getMethod(method, Unit.class, Unit.class, Map.class);
            println(sorted((Map) m.invoke(nmm.getFeatureInterface("PowerMetrics"),
                    new Unit(m_store.controllerOf(a[2])), unit(a[2]), new HashMap())));
            break;
        }
        case "mac":
            println(((AbsInfoFeature) nmm.getFeatureInterface("Info")).getMacAddress(m_store.controllerOf(a[1]), entity(a[1])));
            break;
        case "version":
            println(((AbsInfoFeature) nmm.getFeatureInterface("Info")).getVersionInformation(m_store.controllerOf(a[1]), entity(a[1])));
            break;
        case "trap": {
            Map bindings = new HashMap();
            for (int i = 5; i < a.length; i++) {
                bindings.put(a[i].substring(0, a[i].indexOf('=')), a[i].substring(a[i].indexOf('=') + 1));
            }
            Map notification = new HashMap();
            notification.put("AvctUnit", entity(a[1]));
            notification.put("AvctEnterpriseId", a[2]);
            notification.put("AvctGenericId", Integer.valueOf(a[3]));
            notification.put("AvctSpecificId", Integer.valueOf(a[4]));
            notification.put("AvctTimeStamp", Long.valueOf(System.currentTimeMillis()));
            notification.put("AvctSnmpVarBindings", bindings);
            Map event = ((AbstractTrapSupport) nmm.getFeatureInterface("Traps")).getEventMapFromNotification(notification);
            if (event != null) {
                event.put("AvctEventUnit", ((Map) event.get("AvctEventUnit")).get("AvctName"));
                event.put("AvctEventArgs", Arrays.toString((String[]) event.get("AvctEventArgs")));
            }
            println(event == null ? "no event" : sorted(event));
            break;
        }
        case "push":
            println("pulled " + ((AbsPushPullFeature) nmm.getFeatureInterface("PushPull"))
                    .push(new Unit(m_store.controllerOf(a[1])), a[2], a[3]));
            break;
        case "secure":
            ((SecureModeOperation) nmm.getFeatureInterface("SecureMode")).setSecureMode(unit(a[1]), a[2].equals("on"));
            println("done");
            break;
        case "firmware": {
            Map file = new HashMap();
            file.put("AvctFileCategory", a.length > 3 ? a[3] : "avctFirmware");
            file.put("AvctFileName", a[2]);
            println(sorted(m_plugin.getConfigManagement().pushFile(m_store.controllerOf(a[1]), entity(a[1]), file)));
            break;
        }
        case "card":
            card(a);
            break;
        default:
            println("unknown command " + a[0]);
        }
    }

    /** card snmp|obwi UNIT populate, card obwi UNIT launch, or card snmp|obwi UNIT save key=value ... */
    private void card(String[] a) throws Exception {
        FormData fd = new FormData();
        for (int i = 4; i < a.length; i++) {
            fd.setPropertyValue(a[i].substring(0, a[i].indexOf('=')), a[i].substring(a[i].indexOf('=') + 1));
        }
        String model = "com/valtarex/seedPlugin/cards/" + (a[1].equals("snmp") ? "snmpSettings" : "obwi") + ".xml";
        ControllerData cd = new ControllerData(model, entity(a[2]), fd, m_loader);
        BaseController controller = (BaseController) Class.forName(cd.getControllerClassName(), true, m_loader)
                .getConstructor().newInstance();
        controller.setControllerData(cd);
        if (a[3].equals("populate")) {
            controller.populateCard();
            println(new TreeMap(fd.getPropertyValues()));
            for (String field : cd.getFieldNames()) {
                if (!fd.getPropertyOptionsMap(field).isEmpty()) {
                    println("options " + field + " " + fd.getPropertyOptionsMap(field));
                }
            }
        } else if (a[3].equals("save")) {
            controller.executeSave();
        } else {
            controller.getClass().getMethod("executeLaunchObwi").invoke(controller);
        }
        println(cd.getErrorCount() == 0 ? "ok" : "errors " + cd.getAllErrors());
    }

    private void printUnit(DiscoveredUnit du, String indent) {
        println(indent + du.getFullName() + " (category " + du.getCategory() + ") " + new TreeMap(du.getProperties())
                + " ext " + new TreeMap(du.getExtProperties()) + " default=" + du.isDefaultName()
                + " managable=" + du.isManagable());
        for (DiscoveredConnection dc : du.getConnections()) {
            println(indent + "  port " + dc.getPortLabel() + " type " + dc.getType() + " index " + dc.getOutletIndex() + ":");
            printUnit(dc.getToUnit(), indent + "    ");
        }
    }

    private Map entity(String name) {
        Map entity = m_store.get(name);
        if (entity == null) {
            throw new IllegalArgumentException("unknown unit " + name);
        }
        return entity;
    }

    private Unit unit(String name) throws NmmOperationException {
        return new Unit(entity(name));
    }

    private static String sorted(Map map) {
        return map == null ? "null" : new TreeMap(map).toString();
    }

    private void println(Object o) {
        m_out.append(o).append('\n');
    }
}
