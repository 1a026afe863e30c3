package com.valtarex.seedPlugin.common;

/**
 * Utility class to store the value and key of a repeated entry.
 */
class RepeatedValue {

    /**
     * Fields are package-private and accessed directly; there are no getters.
     */
    Integer value;

    String key;

    RepeatedValue(Integer value, String key) {
        this.value = value;
        this.key = key;
    }
}
