package com.valtarex.seedPlugin.common;

import com.valtarex.cpg.common.ApplicationException;
import com.valtarex.cpg.common.Constant;
import com.valtarex.cpg.common.Constants;
import com.valtarex.cpg.common.ExpressionInfo;
import com.valtarex.cpg.common.Operand;
import com.valtarex.genericPduPlugin.network.PluginSnmpConnection;
import com.valtarex.genericPduPlugin.nmms.model.Unit;
import com.valtarex.genericPduPlugin.services.NmmOperationException;
import com.valtarex.protocols.snmp.MibMap;
import com.valtarex.seedPlugin.seedPduPlugin;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that expand bracketed MIB names such as "x[]" with indexes, read them over SNMP,
 * and evaluate mapping-file expressions into per-index results.
 */
public class Utilities {

    public static final String OPEN_BRACKET = "[";
    public static final String CLOSE_BRACKET = "]";
    public static final String DOT = ".";
    /**
     * Regex form of OPEN_BRACKET, because String.split takes a regular expression.
     */
    public static final String SPLIT_PATTERN = "\\[";
    public static final String FINAL_VALUE = "FINAL_VALUE";
    public static final String FINAL_CONSTANT_VALUE = "FINAL_CONSTANT_VALUE";

    /**
     * These are the keys of the per-info result maps built by processMibMappings.
     * FINAL_CONSTANT_VALUE holds a Constant, CALCUALTED_VALUE a Map of DataKey to Operand,
     * INT_VALUE an Integer count, BOOLEAN_VALUE a Map of DataKey to Boolean, ALL_VALUE a Map of
     * full name to value, and FIRST_VALUE a single value.
     */
    public enum RESULT_TYPE {
        FINAL_CONSTANT_VALUE, CALCUALTED_VALUE, INT_VALUE, BOOLEAN_VALUE, ALL_VALUE, FIRST_VALUE
    }

    public static Operand evaluateIntExpression(String expression,
            List<Operand> operandsList, Map<String, Integer> dataMap,
            String dottedRepresentation) throws ApplicationException {

        for (Operand operand : operandsList) {
            String key = operand.getName();

            //strip off the ending indexes in brackets and setup the value accoridngly.
            String strippedKey = stripBrackets(key);
            // The key is the stripped operand name followed directly by dottedRepresentation,
            // which is expected in bracketed form: "x[]" with "[2]" looks up "x[2]". A missing
            // entry counts as 0. The operands in the passed list are changed in place.
            Integer value = dataMap.get(strippedKey + dottedRepresentation);
            operand.setType(Constants.OPERAND_TYPE.INTEGER);
            operand.setValue(value != null ? value.toString() : "0");

        }

        return seedPduPlugin.xmlApiPdu.evaluateExpression(expression, operandsList);

    }

    /**
     * Evaluates the integer expression once for every index found in dataMap for its operands
     * and returns the results keyed by expression and index.
     */
    public static Map<DataKey, Operand> evaluateGenericIntExpression( String expression, List<Operand> operandsList, LinkedHashMap dataMap, String dottedRepresentation ) throws ApplicationException
    {	
        Map<String, Map> workMap = new HashMap<String, Map>();

        //key will be same as that of Operand objects...maps will be having the actual result values for that
        //particular key/name
        Map<Operand, Map> operandMap = new HashMap<Operand, Map>();

        Map<DataKey, Operand> returnMap = new HashMap<DataKey, Operand>();

        int maxSize = 0;
        String keyOfMapWithMaxSize = null;

        int noOfAssignments = 0;

        //fill the map data
        for (Operand operand : operandsList)
        {
            String key = operand.getName();
            String strippedKey = stripBrackets( key );

            //is the value already retrieved?
            Map mapToBeUsed = workMap.get( strippedKey );

            if ( mapToBeUsed == null )
            {
                // Matching is by prefix on the stripped name, so "x" also collects "xy[1]". Only
                // the first operand for each stripped name is added to operandMap here.
                mapToBeUsed = getMapBasedOnPartialBeginningPartOfKey( dataMap, strippedKey );

                int tempSize = mapToBeUsed.size();
                if ( maxSize < tempSize )
                {
                    maxSize = tempSize;
                    keyOfMapWithMaxSize = strippedKey;

                    noOfAssignments ++;
                }

                workMap.put( strippedKey, mapToBeUsed );
                operandMap.put( operand, mapToBeUsed );
            }

        }

        // Equalizing runs whenever some operand matched entries, whatever the order of the
        // operands. keyOfMapWithMaxSize then names the largest map.
        if (noOfAssignments > 0)
        {
            equalizeContainingMaps( workMap, keyOfMapWithMaxSize, maxSize );
        }

        Map mapOfOids = operandMap.get( operandsList.get( 0 ) );

        boolean isOperationCompeleted = false;

        Map<String, RepeatedValue> repeatingOperandsMap = new HashMap<String, RepeatedValue>();

        if ( mapOfOids != null )
        {

            // Each pass takes the first remaining entry of every operand's map and removes it, so
            // operands are paired by their position in their maps, not by matching index. The walk
            // ends on the first pass where any operand's map has run dry: getNextOject then gives
            // null, and looking up a null key gives a null value.
            while ( !isOperationCompeleted )
            {
                String key = null;
                Integer value = null;

                // Within one pass, an operand name seen twice reuses the entry already taken for
                // it. Clearing the cache each pass lets the next pass take fresh entries.
                repeatingOperandsMap.clear();

                for (Operand operand : operandsList)
                {
                    RepeatedValue cachedValue = repeatingOperandsMap.get( operand.getName() );

                    if ( cachedValue == null )
                    {
                        Map workMapOfOids = operandMap.get( operand );
                        key = (String)getNextOject( workMapOfOids );
                        value = (Integer)workMapOfOids.get( key );

                        // Removing the entry is what moves the walk forward. These maps are copies
                        // built by getMapBasedOnPartialBeginningPartOfKey, so the caller's dataMap
                        // keeps all its entries.
                        workMapOfOids.remove( key );

                        repeatingOperandsMap.put( operand.getName(), new RepeatedValue( value, key ) );
                    }
                    else
                    {
                        value = cachedValue.value;
                        key = cachedValue.key;
                    }

                    if ( value == null )
                    {
                        isOperationCompeleted = true;
                        break;
                    }


                    operand.setType( Constants.OPERAND_TYPE.INTEGER );
                    operand.setValue( value != null ? value.toString() : "0" );

                }

                if ( value != null )
                {
                    //value of the operand will be changed here..based on the key also
                    Operand resultOperand = seedPduPlugin.xmlApiPdu.evaluateExpression( expression, operandsList );

                    //this is one specific combination of operand value against their index...so it is a data point
                    //with the map...key=the index of the key part, value being the result object..ie Operand
                    try
                    {
                        // The index of the data point comes from the key of the last operand in
                        // the list, e.g. "x[3]" gives "3". If cloning is refused, this point is
                        // left out and the walk goes on.
                        returnMap.put( new DataKey( expression, getIndexesAsString( key ) ), (Operand)resultOperand.clone() );
                    }
                    catch (CloneNotSupportedException e)
                    {
                        e.printStackTrace();
                    }

                }
            }

        }	
        return returnMap;
    }


    /**
     * Take out the portion contained within square brackets and returns it back
     * @param value
     * @return
     */
    private static String getIndexesAsString(String value)
    {
        // Only the first bracket pair is read: "x[3]" gives "3", and "x[1][2]" gives "1". A value
        // without "[", or one starting with "[", comes back unchanged.
        int beginIndex = value.indexOf( OPEN_BRACKET );
        int endIndex = value.indexOf( CLOSE_BRACKET );

        if ( beginIndex > 0 )
        {
            return value.substring( beginIndex+1, endIndex );
        }

        return value;

    }


    /**
     * equalize the map data 
     * 
     * Every map smaller than the largest one gets, for each index of the largest map that it lacks,
     * an entry holding its own first value, so that all operand maps share the same indexes.
     *  
     * @param workMap
     * @param keyOfMapWithMaxSize - the key which has the maximun number of assignments
     */
    private static void equalizeContainingMaps( Map<String, Map> workMap, String keyOfMapWithMaxSize, int size )
    {
        // size must equal the entry count of the largest map, since one slot is filled per key.
        // Only the first bracketed index of each key is kept, so "x[1][2]" contributes "1".
        String[] indexArray = new String[size];

        Map mapWithMaxSize = workMap.get( keyOfMapWithMaxSize );

        Collection keys = mapWithMaxSize.keySet();
        int i = 0;
        for (Object key : keys)
        {
            indexArray[i++] = getIndexesAsString( (String)key );
        }

        Set<String> workMapKeys = workMap.keySet();

        for (String workMapKey : workMapKeys)
        {
            if (!workMapKey.equals( keyOfMapWithMaxSize ))
            {
                Map dataMap = workMap.get( workMapKey );

                int dataMapSize = dataMap.size();

                // A map with no entries has no first value to repeat, so it stays empty.
                if (dataMapSize > 0 && dataMapSize < size)
                {
                    Iterator dataMapValuesIterator = dataMap.values().iterator();
                    Object firstDataMapValue = dataMapValuesIterator.next();

                    for (String index : indexArray)
                    {
                        String keyToBeChecked = workMapKey + OPEN_BRACKET + index + CLOSE_BRACKET;

                        //if the keys needs to be replaced by something, put the first valued retrieved here.
                        //that way we make sure that existing value looked at...
                        if (!dataMap.containsKey( keyToBeChecked ))
                        {
                            // New entries go to the end of the LinkedHashMap. Example: the largest
                            // map holds a[1], a[2], a[3] and b holds only b[2]=7. Then b becomes
                            // b[2]=7, b[1]=7, b[3]=7, in that order.
                            dataMap.put( keyToBeChecked, firstDataMapValue );
                        }
                    }

                }

            }
        }

    }

    /**
     * returns the first key of the map, or null if it is empty
     */
    private static Object getNextOject(Map map)
    {
        // This is the first key in iteration order, which for the LinkedHashMap copies used here
        // is insertion order. An empty map gives null.
        Set keys = map.keySet();
        Object key = null;

        if (keys != null && keys.size() > 0)
        {
            Iterator iterator = keys.iterator();
            key = iterator.next();
        }

        return key;
    }

    /**
     * Checks, for every index found in dataMap for the first operand, whether its value contains
     * the first constant, and returns the results keyed by expression and index.
     */
    public static Map<DataKey, Boolean> evaluateGenericBitExpression(
            String expression, ExpressionInfo expressionInfo, LinkedHashMap dataMap,
            String dottedRepresentation) throws ApplicationException
            {

        List<Operand> operandsList = expressionInfo.getOperandsList();
        List<Constant> constantsList = expressionInfo.getConstantsList();
        Map<DataKey, Boolean> returnMap = new HashMap<DataKey, Boolean>();

        Operand operand = null;
        int operandsListSize = 0;
        int constantsListSize = 0;

        if (operandsList != null)
        {
            operandsListSize = operandsList.size();
        }

        if (constantsList != null)
        {
            constantsListSize = constantsList.size();
        }

        if ( operandsListSize > 0 )
        {
            //get the name of the operand..
            operand = operandsList.get(0);
            String operandKey = operand.getName();

            String strippedKey = stripBrackets( operandKey );

            //collect all the entries whose key starts with the operand name
            Map mapToBeUsed = getMapBasedOnPartialBeginningPartOfKey( dataMap, strippedKey );

            if ( mapToBeUsed != null && !mapToBeUsed.isEmpty() )
            {

                if (constantsListSize > 0)
                {
                    Constant firstConstant = constantsList.get(0);
                    // will be having only one constant...i
                    //returns value meant for bit expressions...
                    String valueToBeCompared = "";
                    valueToBeCompared = firstConstant.getValue();

                    //just needs to do the comparison for each combination of result value
                    boolean isOperationCompeleted = false;

                    while ( !isOperationCompeleted )
                    {

                        boolean evaluatedResult = false;

                        // Same draining walk as the integer case, over a copy of the matching
                        // entries. Values are cast to String here.
                        String key = (String)getNextOject( mapToBeUsed );
                        String value = (String)mapToBeUsed.get( key );

                        if ( value == null )
                        {
                            isOperationCompeleted = true;
                            break;
                        }

                        mapToBeUsed.remove( key );

                        // This is a plain substring test, not a bitwise one: a value "1,3" with
                        // constant "3" gives true. An empty constant matches every value.
                        evaluatedResult = value.contains( valueToBeCompared );

                        returnMap.put( new DataKey( expression, getIndexesAsString( key ) ), evaluatedResult );
                    }

                }
                else
                {
                    // An operand without a constant is rejected only when data exists for it. With
                    // no matching data, the result is simply empty.
                    throw new ApplicationRuntimeException(
                            ErrorCodes.INVALID_BOOLEAN_EXPRESSION,
                            expression);
                }
            }
        }
        else 
        {
            if (constantsListSize > 0)
            {
                Constant firstConstant = constantsList.get(0);
                if (firstConstant.getType() != Constants.CONSTANT_TYPE.BOOLEAN)
                {
                    throw new ApplicationRuntimeException(
                            ErrorCodes.INVALID_BOOLEAN_EXPRESSION,
                            expression);
                }

                // With no operands, the first constant must be boolean, and its result is stored
                // under index "1". With neither operands nor constants, the map stays empty.
                returnMap.put( new DataKey( expression, "1" ), "true".equalsIgnoreCase( firstConstant.getValue() ) );
            }

        }

        return returnMap;
            }

    public static boolean evaluateBitExpression(String expression,
            ExpressionInfo expressionInfo, Map dataMap, String dottedRepresentation)
    {
        boolean evaluatedResult = false;

        List<Operand> operandsList = expressionInfo.getOperandsList();
        List<Constant> constantsList = expressionInfo.getConstantsList();

        int operandsListSize = 0;
        int constantsListSize = 0;

        if (operandsList != null)
        {
            operandsListSize = operandsList.size();
        }

        if (constantsList != null)
        {
            constantsListSize = constantsList.size();
        }

        if ( operandsListSize <= 0 )
        {
            if (constantsListSize > 0)
            {
                Constant firstConstant = constantsList.get(0);

                //see if it is Boolean Constant and matches the true value....ie.true...
                if ( Constants.CONSTANT_TYPE.BOOLEAN ==  firstConstant.getType())
                {
                    if ("true".equalsIgnoreCase(firstConstant.getValue()))
                    {
                        evaluatedResult = true;
                    }
                }
            }
        }
        else
        {
            //get the name of the operand..
            Operand operand = operandsList.get(0);
            String key = operand.getName();

            // The lookup key is the expression text expanded with the dotted index, not the
            // operand name: "x[][]" with "1.2" gives "x[1][2]". A missing value gives false.
            String bracketedRepresentation = Utilities.getBracketedRepresentationForDottedRepresentation( dottedRepresentation, expression );

            String value = (String)dataMap.get( bracketedRepresentation );
            String valueToBeCompared = "";

            if (constantsListSize > 0)
            {
                Constant firstConstant = constantsList.get(0);
                valueToBeCompared = firstConstant.getValue();
            }

            if (value != null)
            {
                evaluatedResult = value.contains( valueToBeCompared );
            }
        }

        return evaluatedResult;

    }


    /**
     * 
     * takes in the string and strips off the indexes within brackets if present
     * 
     * 
     * @param value
     * @return
     */
    public static String stripBrackets(String value)
    {
        // "x[1][2]" gives "x". "[1]" gives "", and every key starts with "", so the prefix lookups
        // below would match everything. Null passes through.
        if (value != null)
        {
            int index = value.indexOf( OPEN_BRACKET );
            if (index > -1) {
                value = value.substring( 0, index );
            }
        }

        return value;
    }

    /**
     * This routine returns back a fully expanded mibValue
     * It takes the mib value and the pduidx that make up the outlet indexes
     * The mibValue should have the known pattern like  prefix + "[]"
     * 
     * @param mibValue
     * @param pduidx
     * @return
     */
    public static String getBracketedRepresentation(String mibValue, String pduidx)
    {
        String newValue = mibValue;

        //get the first part and the later part of the mibValue..then blend it with the index

        String replacement = OPEN_BRACKET + pduidx + CLOSE_BRACKET;

        if (mibValue != null)
        {
            mibValue = mibValue.trim();
            if (mibValue.length() > 0)
            {
                // Only the first "[]" is filled, and only when it is past position 0: with "4",
                // "outlet[]" gives "outlet[4]" and "a[][]" gives "a[4][]". Otherwise the input
                // comes back untrimmed.
                int indexOfFirstSquareBrackets = mibValue.indexOf( "[]" );

                if (indexOfFirstSquareBrackets > 0)
                {
                    String firstPart = mibValue.substring( 0, indexOfFirstSquareBrackets );
                    String lastPart = mibValue.substring( indexOfFirstSquareBrackets + 2, mibValue.length() );
                    newValue = firstPart + replacement + lastPart;
                }
            }

        }

        return newValue;
    }



    /**
     * 
     * add a unique value to the hs set
     * 
     * @param hs
     * @param value
     */
    public static void hs_add(HashSet<String> hs, String name)
    {
        // Null and empty names are skipped, and the set drops duplicates.
        if ( null != name && !name.equals( "" ) )
        {
            hs.add(name);
        }
    }

    /**
     * 
     * Adds the names of the operands in ol to hs; when an index is given, the names are
     * expanded with the bracketed form of that dotted index
     * 
     * @param hs
     * @param ol
     */
    public static void hs_add(HashSet<String> hs, List<Operand> ol, String index)
    {
        String[] indexes = null;

        if (index != null && index.length() > 0)
        {
            //we get back indexes like 1.2.4 here...which means [1][2][4]

            if (  index != null )
            {
                index = index.trim();

                if (index.trim().length() > 0)
                {
                    // "1.2.4" splits into 1, 2 and 4. An index of only spaces leaves indexes null,
                    // and an empty bracketed form adds no brackets, so each name below is cut to
                    // its base name.
                    indexes = index.split( "\\." );
                }
            }

            String bracketedRepresentation = getBracketedRepresentation(indexes);

            for (Operand operand : ol)
            {
                //get their names and index them from the index passed in...adjust wherever possilbe
                String name = operand.getName();
                if ( null != name && name.trim().length() > 0 )
                {
                    hs.add( getBracketedRepresentationAsPerMibValue( bracketedRepresentation, name ) );
                }
            }

        }
        else
        {
            //just add the mibvalues without doing anything, since the index passed in is empty
            for (Operand operand : ol)
            {
                String name = operand.getName();
                if ( null != name && !name.equals("") )
                {
                    hs.add(name);
                }
            }

        }
    }

    /**
     * 
     * Expands mibValue with the bracketed form of the dotted indexes in passedIndex
     * 
     * @param passedIndex
     * @param mibValue
     * @return mibValue with bracketed indexes, or mibValue as is when passedIndex is empty
     */
    public static String getBracketedRepresentationForDottedRepresentation( String passedIndex, String mibValue)
    {
        //this generic routine...hence we see the code duplication from the earlier method which works on 
        //set of Operands
        String[] indexes = null;

        if (passedIndex != null && passedIndex.length() > 0)
        {
            //we get back indexes like 1.2.4 here...which means [1][2][4]
            if (  passedIndex != null )
            {
                passedIndex = passedIndex.trim();

                if (passedIndex.trim().length() > 0)
                {
                    indexes = passedIndex.split( "\\." );
                }
            }

            // Same expansion as hs_add, applied to one name.
            String bracketedRepresentation = getBracketedRepresentation(indexes);
            return getBracketedRepresentationAsPerMibValue( bracketedRepresentation, mibValue );
        }
        else
        {
            return mibValue;
        }

    }


    /**
     * returns back the entire buffer bracketed
     * 
     * @param indexes
     * @return
     */
    public static String getBracketedRepresentation(String[] indexes)
    {
        // {"1","2"} gives "[1][2]". Null or an empty array gives "".
        StringBuilder buffer = new StringBuilder();

        if (indexes != null)
        {
            for (String index : indexes)
            {
                buffer.append( OPEN_BRACKET ).append(index).append(CLOSE_BRACKET);
            }
        }

        return buffer.toString();
    }

    /**
     * IF the expression category contains Operands or Operands and constants, then a call is made to
     * hs_add and add the currently evaluated operands to the hs set
     * 
     * If the expression category has only constants, then simply store the constants value, in case it is a boolean expression
     * 
     * @param hs
     * @param expressionInfo
     * 
     * @param index - the index obtained from the pdu, it is combined with the index provided in the expression
     * 
     * @return Constant return a constant if one is found...incase it is boolean
     * Incase it isnt a constant, we just return null
     */
    public static Constant addIfExpContainsOperandOrReturnTheConstant(HashSet<String> hs, ExpressionInfo expressionInfo, String index)
    {
        // A constant-only expression returns its first constant and adds nothing to hs. Categories
        // other than the three listed add nothing and return null.
        Constants.EXPRESSION_CATEGORY expCategory = expressionInfo.getExpressionCategory();

        if (expCategory == Constants.EXPRESSION_CATEGORY.CONSTANTS_ONLY)
        {
            //this basically..just one entry....need to check anyways
            return expressionInfo.getConstantsList().get(0);
        }
        else
            if ( expCategory == Constants.EXPRESSION_CATEGORY.OPERANDS_AND_CONSTANTS
                    || expCategory == Constants.EXPRESSION_CATEGORY.OPERANDS_ONLY )
            {
                //add the operands
                hs_add(hs, expressionInfo.getOperandsList(), index);
            }

        return null;
    }


    /**
     * Builds the base name of mibValue followed by bracketed indexes:
     * a mibValue with a single bracketed index gets "[]",
     * one with as many indexes as bracketedRepresentation gets bracketedRepresentation,
     * and one with more indexes gets bracketedRepresentation followed by its own remaining indexes
     * 
     * @param bracketedRepresentation
     * @param mibValue
     * @return
     */
    public static String getBracketedRepresentationAsPerMibValue(String bracketedRepresentation, String mibValue)
    {
        StringBuilder buffer = new StringBuilder();

        if (mibValue != null)
        {
            mibValue = mibValue.trim();

            if (mibValue.length() > 0)
            {
                buffer.append( stripBrackets( mibValue ) );

                // Each piece after the first is one index, so length minus 1 is the index count:
                // "x[][]" splits into "x", "]", "]" for a count of 2.
                String[] splitTokensOfBrackRep = bracketedRepresentation.split( SPLIT_PATTERN );
                String[] splitTokensOfMibValue = mibValue.split( SPLIT_PATTERN );

                int sizeSplitTokensOfBrackRep = splitTokensOfBrackRep.length-1;
                int sizeSplitTokensOfMibValue = splitTokensOfMibValue.length-1;

                if ( sizeSplitTokensOfBrackRep > 0 && sizeSplitTokensOfMibValue > 0)
                {
                    //a mibValue with a single index keeps it empty as []
                    if ( sizeSplitTokensOfMibValue == 1 )
                    {
                        return buffer.append(OPEN_BRACKET).append(CLOSE_BRACKET).toString();
                    }


                    //match them up...in case they are the same size, just pass it on...no need to modify
                    if ( sizeSplitTokensOfBrackRep == sizeSplitTokensOfMibValue )
                    {
                        return buffer.append(bracketedRepresentation).toString();
                    }

                    if ( sizeSplitTokensOfMibValue > sizeSplitTokensOfBrackRep )
                    {
                        //the mibValue has more indexes than the bracketed rep..
                        //append the remaining ones taken from the mibValue
                        buffer.append( bracketedRepresentation );

                        // The extra indexes are the trailing ones of mibValue, each keeping its
                        // own content: with "[1][2]", "x[][][5]" gives "x[1][2][5]" and "x[][][]"
                        // gives "x[1][2][]".
                        int count = sizeSplitTokensOfMibValue - sizeSplitTokensOfBrackRep;
                        int startIndex = sizeSplitTokensOfMibValue - count + 1;
                        for ( int i = 0; i < count; i++ )
                        {
                            String splitValue = splitTokensOfMibValue[startIndex];
                            String valueToBeAppended = splitValue.substring( 0, splitValue.indexOf(CLOSE_BRACKET) );

                            startIndex++;
                            buffer.append( OPEN_BRACKET ).append( valueToBeAppended ).append( CLOSE_BRACKET );
                        }

                        return buffer.toString();
                    }
                }
            }

        }		

        // This is reached when either side has no index, or when mibValue has two or more indexes
        // but fewer than bracketedRepresentation. Only the base name comes back.
        return buffer.toString();
    }


    /**
     * 
     * This method returns back the dotted representation within brackets
     * 
     * [1.2.3.5] etc
     * 
     * @param outletIndexes
     * 
     * @return
     */
    public static String getDottedRepresentation(String[] outletIndexes)
    {
        //get a dotted representation
        StringBuilder buffer = new StringBuilder();

        // {"1","2","3"} gives "[1.2.3]", and null gives "". At least one element is expected,
        // because the last one is read by position.
        if (outletIndexes != null)
        {

            int size = outletIndexes.length;
            buffer.append(OPEN_BRACKET);
            for (int i = 0;i<size-1; i++)
            {
                String index = outletIndexes[i];
                buffer.append( index ).append(DOT);
            }

            //NOw append the last one...that would make it a fully complete index

            buffer.append( outletIndexes[ size-1 ] );

            buffer.append(CLOSE_BRACKET);
        }

        return buffer.toString();

    }

    /**
     * 
     * Returns the value of the first key of the map that starts with the passed key,
     * with the indexes in brackets stripped off the passed key
     * 
     * @param map
     * @param key
     * @return
     */
    public static Object getValueBasedOnPartialBeginningPartOfKey(LinkedHashMap map, String key)
    {
        String strippedKey = stripBrackets( key );

        if ( map != null )
        {
            Set keySet = map.keySet();

            for (Object object : keySet)
            {
                String stringRepOfKey = (String)object;
                // This is a prefix match on the stripped name: "x[5]" also matches "x[1]" and
                // "xy[1]". The first match in insertion order wins.
                if ( stringRepOfKey.startsWith( strippedKey ) )
                {
                    return map.get( stringRepOfKey );
                }
            }
        }
        return null;
    }



    public static Map getMapBasedOnPartialBeginningPartOfKey(LinkedHashMap map, String key)
    {
        String strippedKey = stripBrackets( key );
        // A fresh LinkedHashMap in source order, so callers may remove entries without touching
        // the source. It is empty when map is null.
        Map returnMap = new LinkedHashMap();

        if ( map != null )
        {
            Set keySet = map.keySet();

            for (Object object : keySet)
            {
                String stringRepOfKey = (String)object;
                if ( stringRepOfKey.startsWith( strippedKey ) )
                {
                    returnMap.put( stringRepOfKey, map.get( stringRepOfKey ) );
                }
            }
        }

        return returnMap;
    }

    /**
     * Counts keys by the same prefix rule as getMapBasedOnPartialBeginningPartOfKey.
     */
    public static int getCountOfKeysBasedOnPartialBeginningPartOfKey(LinkedHashMap map, String key)
    {
        int count = 0;

        String strippedKey = stripBrackets( key );

        if ( map != null )
        {
            Set keySet = map.keySet();

            for (Object object : keySet)
            {
                String stringRepOfKey = (String)object;

                if ( stringRepOfKey.startsWith( strippedKey ) )
                {
                    count ++;
                }
            }
        }

        return count;
    }

    /**
     * 
     * Collects the mib values of all the passed processing infos, queries them from the controller
     * in one SNMP get and evaluates each expression against the returned data.
     * 
     * Expressions holding only a constant are returned as FINAL_CONSTANT_VALUE without a query.
     * Results are cached per expression, return hint and operation type, so the same expression
     * used that way by several processing infos is evaluated only once.
     * 
     * @param controller
     * @param processingInfoArray
     * 
     * 
     * @return
     * @throws Exception 
     * @throws UnknownHostException 
     * @throws NmmOperationException 
     * @throws IOException 
     */
    public static Map processMibMappings( Unit controller, ProcessingInfo... processingInfoArray ) throws UnknownHostException, IOException, NmmOperationException, Exception
    {
        // The result maps each ProcessingInfo to a map of RESULT_TYPE to value. Infos with a blank
        // expression, or whose case below stores nothing, get no entry.

        Map returnMap = new HashMap();

        //Temporary map is used to hold values for situation, where the same element has to be searched more than once
        Map tempWorkMap = new HashMap();

        //after all the processing loops, we would end up with all the elements we need that we wnat to query 
        //from the pdu, make then into varbinds and query on them.

        HashSet<String> hs = new HashSet<String>();

        hs = new HashSet<String>();

        Map<ProcessingInfo, ExpressionInfo> processingMap = new HashMap<ProcessingInfo, ExpressionInfo>();

        //for each of the elements available in the array
        for ( ProcessingInfo processingInfo : processingInfoArray )
        {

            //it is possible that some fo the fields are not set...neither from the Mib mapping file nor from some code path ..
            //in such a case..just avoid the field
            if ( processingInfo.getValueForElementFromMibMappingFile() != null && processingInfo.getValueForElementFromMibMappingFile().trim().length() > 0 )
            {
                ExpressionInfo expressionInfo = seedPduPlugin.xmlApiPdu.getExpressionInfo( processingInfo.getValueForElementFromMibMappingFile() );

                //the element staying in the cache temporarily until we arrive at all the mambiguous Mibs which we need to query on
                //these will be queried in the loop below
                processingMap.put( processingInfo, expressionInfo );

                //add if expinfo contains operand or return the constant
                //this is a situation where the expression only has constant....such as false, true, 1, 150 and so on
                Constant returnValue = Utilities.addIfExpContainsOperandOrReturnTheConstant( hs, 
                        expressionInfo, processingInfo.getDotSepartedIndices() );

                // Constant-only results are final here. The loop below skips them and its cache
                // never holds them, so they are not overwritten.
                if ( returnValue != null )
                {
                    //build the return map
                    Map map = new HashMap();
                    map.put(  RESULT_TYPE.FINAL_CONSTANT_VALUE , returnValue );
                    returnMap.put( processingInfo, map);
                }
            }
        }

        //walk and process the list of mibs
        if ( !hs.isEmpty() )
        {
            //now that we have the list of operands, query them all together in one
            PluginSnmpConnection session = new PluginSnmpConnection();

            //The MibMap data returnd from this call, willhave all the values..
            session.openConnection( controller );
            // Every collected name goes out in a single get. When hs is empty, this block and the
            // connection are skipped and only constant results come back. data is passed where a
            // LinkedHashMap is expected, so prefix lookups follow its iteration order.
            MibMap data;
            try
            {
                data = session.get( hs );
            }
            finally
            {
                session.closeConnection();
            }

            //loop through all the elements processed above and take them in
            Set<ProcessingInfo> processInfoKeys = processingMap.keySet();
            // processingMap is a HashMap, so infos are visited in no set order, and infos that are
            // equal collapse into one entry.
            for (ProcessingInfo processingInfo : processInfoKeys)
            {
                //check the   values if it is not blank in the mibmapping file
                if ( processingInfo.getValueForElementFromMibMappingFile() != null && processingInfo.getValueForElementFromMibMappingFile().trim().length() > 0 )
                {
                    ExpressionInfo expressionInfo = processingMap.get( processingInfo );

                    String elmentInMibMappingFile = processingInfo.getValueForElementFromMibMappingFile();

                    // The cache is keyed by the expression text with the return hint and operation
                    // type. The first info visited computes the result, and later infos with the
                    // same three get that same map object, whatever their own index.
                    String cacheKey = elmentInMibMappingFile + processingInfo.getReturnHint() + processingInfo.getOperationType();
                    if ( expressionInfo != null && expressionInfo.getExpressionCategory() != Constants.EXPRESSION_CATEGORY.CONSTANTS_ONLY 
                            && tempWorkMap.get( cacheKey ) == null )  

                        //the last condition ensures that an element already processed once is served from the cache
                    {

                        List<Operand> operandsList = expressionInfo.getOperandsList();
                        List<Constant> constantsList = expressionInfo.getConstantsList();

                        int operandsListSize = operandsList != null ? operandsList.size() : 0;
                        int constantsListSize = constantsList != null ? constantsList.size() : 0;

                        //no operand, or a single operand without constants, is read directly from the data
                        //everything else is calculated as an expression
                        if ( operandsListSize <= 1 && ( operandsListSize <= 0 || constantsListSize <= 0 ) )
                        {
                            // With no operand, or with a hint other than the three below, nothing
                            // is stored for this info.
                            if ( operandsListSize == 1 )
                            {
                                if (processingInfo.getReturnHint() == ProcessingInfo.RETURN_HINT.COUNT)
                                {
                                    //this entry will have only one key for its operand list
                                    int count = getCountOfKeysBasedOnPartialBeginningPartOfKey( data, operandsList.get( 0 ).getName() );
                                    HashMap valueToBePut = new HashMap();
                                    valueToBePut.put( RESULT_TYPE.INT_VALUE, count );

                                    returnMap.put( processingInfo, valueToBePut );

                                    tempWorkMap.put( cacheKey, valueToBePut );

                                }
                                else if (processingInfo.getReturnHint() == ProcessingInfo.RETURN_HINT.ALL_VALUES)
                                {
                                    //this entry will have only one key for its operand list
                                    //return all the values whose keys start with it
                                    Map partialMap = getMapBasedOnPartialBeginningPartOfKey( data, operandsList.get( 0 ).getName() );

                                    HashMap valueToBePut = new HashMap();
                                    valueToBePut.put( RESULT_TYPE.ALL_VALUE, partialMap );

                                    returnMap.put( processingInfo, valueToBePut );

                                    tempWorkMap.put( cacheKey, valueToBePut );
                                }
                                else if (processingInfo.getReturnHint() == ProcessingInfo.RETURN_HINT.FIRST_VALUE)
                                {
                                    //this entry will have only one key for its operand list
                                    //return the first value whose key starts with it
                                    Map partialMap = getMapBasedOnPartialBeginningPartOfKey( data, operandsList.get( 0 ).getName() );

                                    // This takes the first matching key in data order. With no
                                    // match, the stored value is null.
                                    Object key = getNextOject( partialMap );

                                    HashMap valueToBePut = new HashMap();
                                    valueToBePut.put( RESULT_TYPE.FIRST_VALUE, partialMap.get( key ) );

                                    returnMap.put( processingInfo, valueToBePut );

                                    tempWorkMap.put( cacheKey, valueToBePut );
                                }
                            }


                        }
                        else
                        {
                            //will have operands and constants..current implementation handles bit expr or int expr

                            //if it is an integer operand
                            if (processingInfo.getOperationType() == ProcessingInfo.OPERATION_TYPE.INTEGER_OPERATION)
                            {
                                // The integer path casts data values to Integer; the bit path
                                // below casts them to String.
                                Map<DataKey, Operand> result = Utilities.evaluateGenericIntExpression( elmentInMibMappingFile, 
                                        expressionInfo.getOperandsList(), data, processingInfo.getDotSepartedIndices() );

                                //drop the results that fail the validation defined for the operand
                                //it is as if they werent reported in the first place

                                result = scrubMapForValidationFailingValues( result );

                                HashMap valueToBePut = new HashMap();
                                valueToBePut.put( RESULT_TYPE.CALCUALTED_VALUE, result );

                                returnMap.put( processingInfo, valueToBePut);

                                tempWorkMap.put( cacheKey, valueToBePut );

                            }
                            else if (processingInfo.getOperationType() == ProcessingInfo.OPERATION_TYPE.BIT_OPERATION)
                            {
                                //put the retruned value in the map back..based on key
                                Map bitExpResult = Utilities.evaluateGenericBitExpression( elmentInMibMappingFile, expressionInfo, data
                                        , processingInfo.getDotSepartedIndices() );
                                HashMap valueToBePut = new HashMap();
                                valueToBePut.put( RESULT_TYPE.BOOLEAN_VALUE, bitExpResult );

                                returnMap.put( processingInfo, valueToBePut);

                                tempWorkMap.put( cacheKey, valueToBePut );

                            }
                        }
                    }
                    else
                    {
                        //serve from the cache if present
                        if ( tempWorkMap.get( cacheKey ) != null )
                        {
                            returnMap.put( processingInfo, tempWorkMap.get( cacheKey ) );
                        }
                    }
                }

            }
        }

        return returnMap;
    }

    /**
     * Returns a copy of result without the entries whose operand fails its defined validation
     * 
     * @param result
     * @return
     */
    private static Map<DataKey, Operand> scrubMapForValidationFailingValues(
            Map<DataKey, Operand> result)
    {
        // Returns a new map; a null input gives an empty one.
        Map<DataKey, Operand> returnMap = new HashMap<DataKey, Operand>();

        if (result != null)
        {
            Set<Map.Entry<DataKey, Operand>> entries = result.entrySet();

            for (Map.Entry<DataKey, Operand> entry : entries)
            {
                Operand value = entry.getValue();

                //add it here only if the operand's value meets the expectations
                if  (value.isResultMeetingDefinedValidation())
                {
                    returnMap.put( entry.getKey(), value );
                }
            }
        }

        return returnMap;
    }


    /**
     * Adds up the positive operand values of the map
     * 
     * @param map
     * @return
     */
    public static long sumUpOperandValues( Map<DataKey, Operand> map )
    {
        double result = 0;

        if (map != null)
        {
            Set<DataKey> keys = map.keySet();

            for (DataKey dataKey : keys)
            {
                Operand operand = map.get( dataKey );
                String stringValue = operand.getValue();

                // Values are parsed as double, so a non-numeric value throws
                // NumberFormatException. Zero and negative values are skipped.
                double doubleValue = Double.parseDouble( stringValue );
                if ( doubleValue > 0 )
                {
                    // The sum is kept as a double and truncated once at the end, so 1.5 and 1.5
                    // add up to 3.
                    result += doubleValue;
                }
            }
        }

        return (long) result;
    }

    /**
     * Averages the positive operand values of the map
     * 
     * @param map
     * @return
     */
    public static long averageOperandValues( Map<DataKey, Operand> map )
    {
        double result = 0;
        int count = 0;

        if (map != null)
        {
            Set<DataKey> keys = map.keySet();

            for (DataKey dataKey : keys)
            {
                Operand operand = map.get( dataKey );
                String stringValue = operand.getValue();

                double doubleValue = Double.parseDouble( stringValue );
                if ( doubleValue > 0 )
                {
                    count++;
                    result += doubleValue;
                }
            }
        }


        if ( result > 0 && count > 0 )
        {
            // The average is over the positive values only, truncated: 3, 4 and 0 give 7 / 2 = 3.
            // With no positive value, 0 comes back.
            return (long) (result/count);
        }
        else
        {
            return (long) result;
        }
    }


    /**
     * Add up All the positive values of the map

     * @param map
     * @return
     */
    public static long sumUpValues( Map<String, Integer> map )
    {
        long result = 0;

        if (map != null)
        {
            Set<String> keys = map.keySet();

            for (String dataKey : keys)
            {
                Integer value = map.get( dataKey );

                // Only positive values count.
                if ( value > 0 )
                {
                    result += value;
                }
            }
        }

        return result;
    }

    /**
     * Get the average of the positive values of the map
     * 
     * @param map
     * @return
     */
    public static long averageValues( Map<String, Integer> map )
    {
        long result = 0;
        int count = 0;

        if (map != null)
        {
            Set<String> keys = map.keySet();

            for (String dataKey : keys)
            {
                Integer value = map.get( dataKey );

                if ( value > 0 )
                {
                    result += value;
                    count++;
                }
            }
        }

        if ( result > 0 && count > 0 )
        {
            // 5, 0 and 6 give 11 / 2 = 5.
            return result/count;
        }
        else
        {
            return result;
        }

    }



    /**
     * THis will go through the complete map and add the sum, with the map being a collection of elements
     * all drawn from the same oid base that has a grouping
     * 
     * @param map
     * @param processingInfo
     * @return
     */
    public static long getSum(Map map, ProcessingInfo processingInfo)
    {
        long result = 0;

        if (map != null)
        {
            Map dataMap = (Map)map.get( processingInfo );

            if (dataMap != null)
            {
                // A calculated result takes precedence over ALL_VALUE. Any other result type, or a
                // missing entry, gives 0.
                if (dataMap.containsKey( RESULT_TYPE.CALCUALTED_VALUE ))
                {
                    Map<DataKey, Operand> valueMap = (Map)dataMap.get( RESULT_TYPE.CALCUALTED_VALUE );

                    return sumUpOperandValues( valueMap );
                }
                else if (dataMap.containsKey( RESULT_TYPE.ALL_VALUE ))
                {
                    Map<String, Integer> valueMap = (Map)dataMap.get( RESULT_TYPE.ALL_VALUE );

                    return sumUpValues( valueMap );
                }
            }
        }

        return result;
    }

    /**
     * This will return back the average of all the elements of the map..
     * 
     * @param map
     * @param processingInfo
     * @return
     */
    public static long getAverage(Map map, ProcessingInfo processingInfo)
    {
        long result = 0;

        if (map != null)
        {
            Map dataMap = (Map)map.get( processingInfo );

            if (dataMap != null)
            {
                if (dataMap.containsKey( RESULT_TYPE.CALCUALTED_VALUE ))
                {
                    Map<DataKey, Operand> valueMap = (Map)dataMap.get( RESULT_TYPE.CALCUALTED_VALUE );

                    return averageOperandValues( valueMap );
                }
                else if (dataMap.containsKey( RESULT_TYPE.ALL_VALUE ))
                {
                    Map<String, Integer> valueMap = (Map)dataMap.get( RESULT_TYPE.ALL_VALUE );

                    return averageValues( valueMap );
                }
            }
        }

        return result;
    }


    /**
     * returns the first Boolean value gotten from the unit map
     * 
     * @param map
     * @param processingInfo
     * @return
     */
    public static boolean getFirstBooleanValue(Map map, ProcessingInfo processingInfo)
    {
        boolean result = false;

        if (map != null)
        {
            Map dataMap = (Map)map.get( processingInfo );

            if (dataMap != null)
            {
                if (dataMap.containsKey( RESULT_TYPE.BOOLEAN_VALUE ))
                {
                    Map resultMap = (Map)dataMap.get( RESULT_TYPE.BOOLEAN_VALUE );

                    if (resultMap != null)
                    {
                        // "First" follows the iteration order of the stored map. The bit results
                        // are built in a HashMap, so this need not be the lowest index. An empty
                        // map falls through to false.
                        Set keys = resultMap.keySet();
                        Iterator iterator = keys.iterator();
                        if ( iterator.hasNext() )
                        {
                            Object key = iterator.next();
                            return ((Boolean)resultMap.get( key ) ).booleanValue();
                        }

                    }
                }
                else if (dataMap.containsKey( RESULT_TYPE.FINAL_CONSTANT_VALUE ))
                {
                    // True only for a boolean constant whose text is "true", in any case.
                    Constant constant = (Constant)dataMap.get( RESULT_TYPE.FINAL_CONSTANT_VALUE );

                    if ( constant != null && Constants.CONSTANT_TYPE.BOOLEAN ==  constant.getType())
                    {
                        if ("true".equalsIgnoreCase(constant.getValue()))
                        {
                            return true;
                        }
                    }
                }
            }
        }

        return result;
    }



    /**
     * 
     * puts, per index, targetValueForTrue or targetValueForFalse under targetMapKey into the targetMap
     * 
     * @param dataMap
     * @param targetMap
     */
    @SuppressWarnings("rawtypes")
    public static void modifyMapForBoolean(Map dataMap, Map targetMap, String targetMapKey, String targetValueForTrue, String targetValueForFalse)
    {
        if (dataMap != null)
        {
            if (dataMap.containsKey(RESULT_TYPE.BOOLEAN_VALUE))
            {
                Map workingDataMap = (Map)dataMap.get( RESULT_TYPE.BOOLEAN_VALUE );
                Set keys = workingDataMap.keySet();

                DataKey currentKey = null;
                Boolean currentValue = null;

                for (Object key : keys)
                {
                    currentKey = (DataKey)key;
                    currentValue = (Boolean)workingDataMap.get( currentKey );

                    String index = currentKey.getIndex();

                    // The layout is index → (targetMapKey → value). Entries already in targetMap
                    // are kept, and a repeated targetMapKey is overwritten. Only BOOLEAN_VALUE
                    // results are handled.
                    Map workingTargetMap = (Map)targetMap.get( index );

                    if (workingTargetMap == null)
                    {
                        workingTargetMap = new HashMap();
                        targetMap.put( index, workingTargetMap );
                    }


                    workingTargetMap.put( targetMapKey, currentValue.booleanValue() ? targetValueForTrue : targetValueForFalse );
                }
            }


        }

    }

    /**
     * 
     * combines the specific map relative to a targetMapKey into the targetMap
     * 
     * @param dataMap
     * @param targetMap
     */
    @SuppressWarnings("rawtypes")
    public static void modifyMapForEnvironmentReadings(Map dataMap, Map targetMap, String targetMapKey, boolean isConversionToCelsiusRequired)
    {
        if (dataMap != null)
        {
            if (dataMap.containsKey(RESULT_TYPE.CALCUALTED_VALUE))
            {
                Map workingDataMap = (Map)dataMap.get( RESULT_TYPE.CALCUALTED_VALUE );
                Set keys = workingDataMap.keySet();

                DataKey currentKey = null;
                Operand currentResultOperand = null;

                for (Object key : keys)
                {
                    currentKey = (DataKey)key;
                    currentResultOperand = (Operand)workingDataMap.get( currentKey );

                    String index = currentKey.getIndex();

                    // Unlike modifyMap, the layout here is targetMapKey → (index → value).
                    Map workingTargetMap = (Map)targetMap.get( targetMapKey );

                    if (workingTargetMap == null)
                    {
                        //by using targetMapKey here..we ensure that until the last iteration of the loop..we would not miss out
                        //on any entries
                        workingTargetMap = new HashMap();
                        targetMap.put( targetMapKey, workingTargetMap );
                    }

                    //converted to celsius when required, otherwise kept as fahrenheit
                    String valueToBePut = 
                            isConversionToCelsiusRequired ? Utilities.fahrenheitToCelsius( currentResultOperand.getValue()) : currentResultOperand.getValue();
                            //put it under current index
                            workingTargetMap.put( index, valueToBePut );
                }
            }
            else if (dataMap.containsKey(RESULT_TYPE.ALL_VALUE))
            {
                Map workingDataMap = (Map)dataMap.get( RESULT_TYPE.ALL_VALUE );
                Set keys = workingDataMap.keySet();

                String currentKey = null;
                Integer currentValue = null;

                for (Object key : keys)
                {
                    currentKey = (String)key;

                    currentValue = (Integer)workingDataMap.get( currentKey );

                    String index = getIndexesAsString( currentKey );

                    Map workingTargetMap = (Map)targetMap.get( targetMapKey );

                    if (workingTargetMap == null)
                    {
                        workingTargetMap = new HashMap();
                        targetMap.put( targetMapKey, workingTargetMap );
                    }


                    // Values become strings; with conversion, 212 becomes "100.0". The index is
                    // the first bracketed index of the key.
                    String valueToBePut = isConversionToCelsiusRequired ? Utilities.fahrenheitToCelsius( currentValue.toString() ) : currentValue.toString();

                    //put it under current index
                    workingTargetMap.put( index, valueToBePut );
                }

            }
        }

    }


    /**
     * 
     * combines the specific map relative to a targetMapKey into the targetMap
     * 
     * @param dataMap
     * @param targetMap
     */
    @SuppressWarnings("rawtypes")
    public static void modifyMap(Map dataMap, Map targetMap, String targetMapKey)
    {
        if (dataMap != null)
        {
            if (dataMap.containsKey(RESULT_TYPE.CALCUALTED_VALUE))
            {
                Map workingDataMap = (Map)dataMap.get( RESULT_TYPE.CALCUALTED_VALUE );
                Set keys = workingDataMap.keySet();

                DataKey currentKey = null;
                Operand currentResultOperand = null;

                for (Object key : keys)
                {
                    currentKey = (DataKey)key;
                    currentResultOperand = (Operand)workingDataMap.get( currentKey );

                    String index = currentKey.getIndex();

                    // The layout is index → (targetMapKey → value), the same as
                    // modifyMapForBoolean. ALL_VALUE keys give their first bracketed index as the
                    // index.
                    Map workingTargetMap = (Map)targetMap.get( index );

                    if (workingTargetMap == null)
                    {
                        workingTargetMap = new HashMap();
                        targetMap.put( index, workingTargetMap );
                    }

                    workingTargetMap.put( targetMapKey, currentResultOperand.getValue() );
                }
            }
            else if (dataMap.containsKey(RESULT_TYPE.ALL_VALUE))
            {
                Map workingDataMap = (Map)dataMap.get( RESULT_TYPE.ALL_VALUE );
                Set keys = workingDataMap.keySet();

                String currentKey = null;
                Integer currentValue = null;

                for (Object key : keys)
                {
                    currentKey = (String)key;
                    currentValue = (Integer)workingDataMap.get( currentKey );

                    String index = getIndexesAsString( currentKey );

                    Map workingTargetMap = (Map)targetMap.get( index );

                    if (workingTargetMap == null)
                    {
                        workingTargetMap = new HashMap();
                        targetMap.put( index, workingTargetMap );
                    }

                    //put it under current index
                    workingTargetMap.put( targetMapKey, currentValue.toString() );
                }

            }
        }

    }

    public static String fahrenheitToCelsius(String stringValue)
    {
        double doubleValue = Double.parseDouble( stringValue );
        // Done in double arithmetic: 50 gives "10.0" and 212 gives "100.0". A non-numeric string
        // throws NumberFormatException.
        Double fahrenheit = ((doubleValue - 32) * 5) / 9;

        return fahrenheit.toString(); 
    }

    /**
     * 
     * returns back the json representation of the passed in map
     * 
     * @param map
     * @return
     */
    public static String getJsonRepresentation(Map map) 
    {
        // Produces JSON indented by four spaces; null is returned when JSONException is thrown.
        try {
            return new JSONObject(map).toString(4);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

}
