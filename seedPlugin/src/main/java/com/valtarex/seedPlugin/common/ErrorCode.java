package com.valtarex.seedPlugin.common;

/**
 * A named error with its description, which may hold %n$s slots for the exception's parameters.
 */
public class ErrorCode {

    private String name;

    private String description;

    public ErrorCode(String name, String description) {
        this.name = name;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return name;
    }
}
