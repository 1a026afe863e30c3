/*
 * Immutable pair of a mapping-element string and an index string, set once in the constructor and
 * readable through getters. toString labels both fields for log output.
 */
package com.valtarex.seedPlugin.common;

public class DataKey {

    private String mibMappingElement;

    private String index;

    public DataKey(String mibMappingElement, String index) {
        this.mibMappingElement = mibMappingElement;
        this.index = index;
    }

    public String getMibMappingElement() {
        return mibMappingElement;
    }

    public String getIndex() {
        return index;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "DataKey [mibMappingElement=" + mibMappingElement + ", index=" + index + "]";
    }

}
