package com.bririrex.app.sdk.provider.model;

/**
 * A column added to a table after it was first created: its name, SQL type and the default value
 * that existing rows get (null for none). VYDatabase adds each one that a table still lacks.
 */
public class VColumn {
    public String name;
    public String type;
    public Object defaultValue;

    public VColumn(String name, String type, Object defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    @Override
    public String toString() {
        return "VColumn [name=" + name + ", type=" + type + ", defaultValue=" + defaultValue + "]";
    }
}
