// Stand-in for the plug-in framework's power data feature base (PDU properties, power per level,
// sensors).
package com.valtarex.genericPduPlugin.nmms.power;

import com.valtarex.genericPduPlugin.nmms.AbsNmmFeature;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.services.NmmOperationException;

import java.util.Map;

public abstract class AbsPowerMetricsFeature extends AbsNmmFeature {

    public static final String NO_VALUE = "---";

    public abstract Map getPduDataProperties(Unit controller, Unit target, Map info) throws NmmOperationException;

    public abstract Map getPduOverallPower(Unit controller, Unit target, Map info) throws NmmOperationException;

    public abstract Map getPduPhasePower(Unit controller, Unit target, Map info) throws NmmOperationException;

    public abstract Map getPduBankPower(Unit controller, Unit target, Map info) throws NmmOperationException;

    public abstract Map getPduOutletPower(Unit controller, Unit target, Map info) throws NmmOperationException;

    public abstract Map getPduSensorData(Unit controller, Unit target, Map info) throws NmmOperationException;

    public abstract Map getSingleOutletPower(Unit controller, Unit target, Map info) throws NmmOperationException;

    /** Replaces every null or empty value (text, or a list's element) with "---". */
    @SuppressWarnings("unchecked")
    protected void scrubMap(Map map) {
        if (map == null) {
            return;
        }
        for (Object o : map.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            Object v = e.getValue();
            if (v == null || v.toString().isEmpty()) {
                e.setValue(NO_VALUE);
            } else if (v instanceof java.util.List) {
                java.util.List list = (java.util.List) v;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) == null || list.get(i).toString().isEmpty()) {
                        list.set(i, NO_VALUE);
                    }
                }
            }
        }
    }
}
