// Stand-in for the mapping library's PDU view of a mapping file: its sections and the expression API.
package com.valtarex.cpg.pduapi;

import com.valtarex.cpg.common.ApplicationException;
import com.valtarex.cpg.common.ExpressionInfo;
import com.valtarex.cpg.common.Operand;
import com.valtarex.cpg.xsd.CPGMIBMappingForPDU;
import com.valtarex.cpg.xsd.CustomCodeInformationType;
import com.valtarex.cpg.xsd.DiscoveryFeatureInformationType;
import com.valtarex.cpg.xsd.NMMXMLInformationType;
import com.valtarex.cpg.xsd.PowerCollectionInformationType;
import com.valtarex.cpg.xsd.PowerOperationsInformationType;
import com.valtarex.cpg.xsd.TrapsInformationType;
import com.valtarex.lib.debug.Trace;

import java.util.List;

public class XmlApiPdu {

    private final CPGMIBMappingForPDU mapping;

    public XmlApiPdu(CPGMIBMappingForPDU mapping) {
        this.mapping = mapping;
    }

    public DiscoveryFeatureInformationType getDiscoveryFeatureInformationType() {
        return mapping.getDiscoveryFeatureInformation();
    }

    public NMMXMLInformationType getNMMXMLInformationType() {
        return mapping.getNMMXMLInformation();
    }

    public PowerOperationsInformationType getPowerOperationsInformationType() {
        return mapping.getPowerOperationsInformation();
    }

    public PowerCollectionInformationType getPowerCollectionInformationType() {
        return mapping.getPowerCollectionInformation();
    }

    public TrapsInformationType getTrapsInformationType() {
        return mapping.getTrapsInformation();
    }

    public CustomCodeInformationType getCustomCodeInformation() {
        return mapping.getCustomCodeInformation();
    }

    /**
     * Parses the expression; every call returns new ExpressionInfo, Operand and Constant objects,
     * so callers may set values on the operands. An unparsable expression throws.
     */
    public ExpressionInfo getExpressionInfo(String expression) throws ApplicationException {
        ExpressionParser.Parsed parsed = ExpressionParser.parse(expression);
        return new ExpressionInfo(expression, parsed.operands, parsed.constants, parsed.getType());
    }

    /**
     * Computes the expression from the values of the given operands, matched by name as written
     * (brackets included). + - * / work in double arithmetic with the usual precedence and give
     * an INTEGER result ("12" when whole, else e.g. "5.5"; "NaN" or "Infinity" when a side is not
     * a number or on division by zero). == is not evaluated (see ExpressionParser). A lone operand
     * or constant gives its own value. The result is a new Operand named after the expression.
     */
    public Operand evaluateExpression(String expression, List<Operand> operandsWithValues)
            throws ApplicationException {
        ExpressionParser.Parsed parsed = ExpressionParser.parse(expression);
        ExpressionParser.Value value = ExpressionParser.evaluate(parsed.root, operandsWithValues);
        Trace.logInfo("XmlApiPdu:evaluateExpression", expression + " " + operandsWithValues + " = " + value.text);
        return new Operand(expression, value.text, value.type);
    }
}
