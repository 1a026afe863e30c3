/*
 * Tests the Utilities rules that turn raw MIB readings into power data: summing and averaging,
 * evaluating integer and boolean mapping expressions per index, filling in bracketed names, and
 * converting temperatures. The PDU mapping is loaded once into a static field on seedPduPlugin,
 * and every test that parses an expression reads it from there. The helper data builds ordered
 * inputs, and byIndex reduces results to a sorted, comparable string.
 */
package com.valtarex.seedPlugin.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valtarex.cpg.XmlApi;
import com.valtarex.cpg.common.ExpressionInfo;
import com.valtarex.cpg.common.Operand;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.seedPlugin.seedPduPlugin;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules in Utilities that shape the power data. */
public class UtilitiesTest {

    /**
     * This must run before any test, because getExpressionInfo is called on the static xmlApiPdu
     * field that this sets.
     */
    @BeforeClass
    public static void loadMapping() throws Exception {
        seedPduPlugin.xmlApiPdu = XmlApi.getXmlApiPdu("/CPGMIBMappingForPDUSchema.xml");
    }

    /**
     * Arguments alternate key, value; an odd count throws on the missing value. LinkedHashMap
     * keeps the given order, so "first value" cases stay predictable.
     */
    private static LinkedHashMap data(Object... keysAndValues) {
        LinkedHashMap map = new LinkedHashMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Keying by index in a TreeMap gives a stable toString order, and Operand results are
     * unwrapped to their value, so assertions compare plain text.
     */
    private static Map byIndex(Map<DataKey, ?> result) {
        Map<String, Object> map = new TreeMap<String, Object>();
        for (Map.Entry<DataKey, ?> e : result.entrySet()) {
            Object v = e.getValue();
            map.put(e.getKey().getIndex(), v instanceof Operand ? ((Operand) v).getValue() : v);
        }
        return map;
    }

    @Test
    public void sumAndAverageTakePositiveValuesOnly() {
        Map<String, Integer> values = data("a[1]", 3, "a[2]", 4, "a[3]", 0, "a[4]", -5);
        // Only 3 and 4 count, so the sum is 7. The average 7 / 2 = 3.5 is expected as 3, which
        // points to integer division over the two positive values.
        assertEquals(7, Utilities.sumUpValues(values));
        assertEquals(3, Utilities.averageValues(values));
        assertEquals(0, Utilities.averageValues(data("a[1]", 0)));

        Map<DataKey, Operand> operands = new HashMap<DataKey, Operand>();
        String[] results = {"1.5", "1.5", "-2"};
        for (int i = 0; i < results.length; i++) {
            Operand o = new Operand("x");
            o.setValue(results[i]);
            operands.put(new DataKey("x", "" + i), o);
        }
        // the sum truncates to long once, at the end
        assertEquals(3, Utilities.sumUpOperandValues(operands));
        // 3 over the two positive operands is 1.5, expected as 1.
        assertEquals(1, Utilities.averageOperandValues(operands));
    }

    @Test
    public void smallerOperandMapsAreEqualizedWithTheirFirstValue() throws Exception {
        String expression = "st4InfeedVoltage[][] * st4InfeedCurrent[][] / 10";
        ExpressionInfo info = seedPduPlugin.xmlApiPdu.getExpressionInfo(expression);
        LinkedHashMap readings = data("st4InfeedVoltage[1.1]", 230, "st4InfeedCurrent[1.1]", 20, "st4InfeedCurrent[1.2]", 30);
        Map result = Utilities.evaluateGenericIntExpression(expression, info.getOperandsList(), readings, "1");
        // Voltage has only index 1.1, so its 230 is reused for 1.2: 230 * 20 / 10 = 460 and 230 *
        // 30 / 10 = 690.
        assertEquals("{1.1=460, 1.2=690}", byIndex(result).toString());
        // the caller's data keeps its own entries
        assertEquals(3, readings.size());
        // whichever operand comes first
        expression = "st4InfeedCurrent[][] * st4InfeedVoltage[][] / 10";
        info = seedPduPlugin.xmlApiPdu.getExpressionInfo(expression);
        assertEquals("{1.1=460, 1.2=690}", byIndex(Utilities.evaluateGenericIntExpression(expression,
                info.getOperandsList(), readings, "1")).toString());
        // an operand without readings gives no data points
        readings.remove("st4InfeedVoltage[1.1]");
        assertEquals("{}", byIndex(Utilities.evaluateGenericIntExpression(expression,
                info.getOperandsList(), readings, "1")).toString());
    }

    @Test
    public void bitExpressionsAreSubstringTests() throws Exception {
        String expression = "lgpPduRcpEntryPwrState[][][]=='on'";
        ExpressionInfo info = seedPduPlugin.xmlApiPdu.getExpressionInfo(expression);
        LinkedHashMap states = data("lgpPduRcpEntryPwrState[1.1.1]", "on", "lgpPduRcpEntryPwrState[1.1.2]", "off",
                "lgpPduRcpEntryPwrState[1.1.3]", "off-pending-on");
        // "off-pending-on" contains "on" and so tests true, while plain "off" does not.
        assertEquals("{1.1.1=true, 1.1.2=false, 1.1.3=true}",
                byIndex(Utilities.evaluateGenericBitExpression(expression, info, states, "1")).toString());
        MibMap reply = new MibMap();
        reply.putAll(states);
        assertTrue(Utilities.evaluateBitExpression(expression, info, reply, "1.1.3"));
        assertTrue(!Utilities.evaluateBitExpression(expression, info, reply, "1.1.2"));

        // A constant expression yields one entry at the given index "1".
        assertEquals("{1=false}", byIndex(Utilities.evaluateGenericBitExpression("false",
                seedPduPlugin.xmlApiPdu.getExpressionInfo("false"), states, "1")).toString());
        try {
            Utilities.evaluateGenericBitExpression("4", seedPduPlugin.xmlApiPdu.getExpressionInfo("4"), states, "1");
            fail("a number is no boolean");
        } catch (ApplicationRuntimeException e) {
            assertEquals(ErrorCodes.INVALID_BOOLEAN_EXPRESSION, e.getErrorCode());
            // The message is expected to end with the value that failed, here 4.
            assertTrue(e.getMessage().endsWith("is 4"));
        }
    }

    @Test
    public void bracketsAreExpandedWithTheIndex() throws Exception {
        // Each index part fills the next empty bracket; extra empty brackets stay, and a bracket
        // that already holds a value ("[5]") is kept.
        assertEquals("x[1][]", Utilities.getBracketedRepresentationAsPerMibValue("[1]", "x[][]"));
        assertEquals("x[1][2][5]", Utilities.getBracketedRepresentationAsPerMibValue("[1][2]", "x[][][5]"));
        assertEquals("x[]", Utilities.getBracketedRepresentationAsPerMibValue("[1]", "x[]"));
        // Three index parts against two brackets is expected to give the bare name.
        assertEquals("x", Utilities.getBracketedRepresentationAsPerMibValue("[1][2][3]", "x[][]"));
        assertEquals("outlet[4]", Utilities.getBracketedRepresentation("outlet[]", "4"));
        assertEquals("[1.2.3]", Utilities.getDottedRepresentation(new String[] {"1", "2", "3"}));
        assertEquals("x[1][2]", Utilities.getBracketedRepresentationForDottedRepresentation("1.2", "x[][]"));

        HashSet<String> names = new HashSet<String>();
        // The expression has operands, so null is expected instead of a constant, and the operand
        // names go into names with "2" in their first bracket.
        assertEquals(null, Utilities.addIfExpContainsOperandOrReturnTheConstant(names,
                seedPduPlugin.xmlApiPdu.getExpressionInfo("st4OutletVoltage[][][] * st4OutletCurrent[][][] / 10"), "2"));
        assertEquals(new TreeMap(data("st4OutletCurrent[2][][]", 0, "st4OutletVoltage[2][][]", 0)).keySet(), new java.util.TreeSet(names));
    }

    @Test
    public void fahrenheitReadingsAreConverted() {
        Map target = new HashMap();
        Map readings = new HashMap();
        readings.put(Utilities.RESULT_TYPE.ALL_VALUE, data("st4TempSensorValue[1.1]", 212));
        Utilities.modifyMapForEnvironmentReadings(readings, target, "avctEnvTempC", true);
        // 212 °F is (212 - 32) * 5 / 9 = 100 °C, stored as a double under the target name and
        // keyed by index.
        assertEquals("{avctEnvTempC={1.1=100.0}}", target.toString());
    }
}
