/* Stand-in of the SDN controller's API: only the members that this project calls. */
package com.hp.util.filter;

public class EqualityCondition {
    public enum Mode {
        EQUAL
    }

    private final Object value;
    private final Mode mode;

    public EqualityCondition(Object value, Mode mode) {
        this.value = value;
        this.mode = mode;
    }

    public Object getValue() {
        return value;
    }

    public Mode getMode() {
        return mode;
    }

    @Override
    public String toString() {
        return mode + " " + value;
    }
}
