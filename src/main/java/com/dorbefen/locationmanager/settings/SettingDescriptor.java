/*
 * Holds the fixed description of one setting as final public fields, set once in the constructor.
 * A descriptor never changes after it is built. The value fields are typed Object so one class can
 * serve every setting type.
 */
package com.dorbefen.locationmanager.settings;

/**
 * One setting of {@link SettingsStore}: its key, its type (0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long,
 * 5 JSONObject, 6 JSONArray), default and minimum values and the setter that its value passes through.
 */
public class SettingDescriptor {
    public final String key;
    public final int type;
    public final Object defaultValue;
    public final Object minimumValue;
    public final String setterName;
    public final boolean readOnly;
    public final boolean persistent;

    /**
     * Takes values as given; no check ties defaultValue or minimumValue to the declared type.
     */
    public SettingDescriptor(String key, int type, Object defaultValue, Object minimumValue, String setterName,
                             boolean readOnly, boolean persistent) {
        this.key = key;
        this.type = type;
        this.defaultValue = defaultValue;
        this.minimumValue = minimumValue;
        this.setterName = setterName;
        this.readOnly = readOnly;
        this.persistent = persistent;
    }
}
