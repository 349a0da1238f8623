/*
 * Lists reasons for a state change, each pairing a short id with an i18n key, and looks a reason
 * up by its id.
 */
package com.brineren.confluence.states.model;

public enum StateChangeReason {

    ADMIN_OVERRIDE("10", "com.brineren.workflows.stateChangeReason.adminOverride"),
    SPACE_INITIALISE("20", "com.brineren.workflows.stateChangeReason.spaceInitialise");

    private final String id;
    private final String i18nName;

    private StateChangeReason(String id, String i18nName) {
        this.id = id;
        this.i18nName = i18nName;
    }

    public String getId() {
        return id;
    }

    public String getI18nName() {
        return i18nName;
    }

    /**
     * Linear scan over the values. "20" gives SPACE_INITIALISE, an unknown id gives null, and a
     * null id throws NullPointerException.
     */
    public static StateChangeReason lookupById(String id) {
        for (StateChangeReason reason : values()) {
            if (id.equals(reason.getId()))
                return reason;
        }
        return null;
    }
}
