/*
 * Preference keys, each holding a default value boxed from its literal as an Integer, Boolean,
 * Float or String, with typed getters that cast it back.
 */
package zalsaLix.driverbooker.preferences;

public enum Preferences {

    CURRENT_ZONE_ID(-1),
    SMS_ENABLED(false),

    KM_PRICE(0f),
    STARTING_PRICE(0f),
    MIN_PRICE(0f),

    ORDER_MAP_LATITUDE("0"),
    ORDER_MAP_LONGITUDE("0"),
    ORDER_MAP_ZOOM(14f)
    ;

    private Object defaultValue;

    Preferences(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Call the getter that matches the literal: ORDER_MAP_ZOOM.defaultInt() throws
     * ClassCastException, because 14f is boxed as a Float.
     */
    public int defaultInt() {
        return (Integer)defaultValue;
    }

    public boolean defaultBoolean() {
        return (boolean)defaultValue;
    }

    public float defaultFloat() {
        return (Float)defaultValue;
    }

    public String defaultString() {
        return (String)defaultValue;
    }
}
