/*
 * Maps the three lowercase distribution-state strings to constants. toString returns the stored
 * string, and fromString matches it case-insensitively, throwing IllegalArgumentException for null
 * or unknown text.
 */
package com.elretor.zombie.model;

public enum DistributionState {
    DISABLED("disabled"), TEST("test"), PRODUCTION("production");

    private String _name;

    private DistributionState(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return this._name;
    }

    public static DistributionState fromString(String state) {
        if (state != null) {
            for (DistributionState ds : DistributionState.values()) {
                if (state.equalsIgnoreCase(ds.toString())) {
                    return ds;
                }
            }
        }

        throw new IllegalArgumentException("Unknown state");
    }
}
