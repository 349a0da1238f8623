/*
 * Enumerates the states of a check run and of an upgrade or revert run, each carrying a fixed
 * string label. The static helpers pick the check or upgrade variant of a state from one boolean
 * flag.
 */
package com.brineren.confluence.documentActivity.upgrade.entity.domain;

public enum Status {
    NOT_RUN("CHECK_NOT_RUN"),
    IN_PROGRESS("CHECK_IN_PROGRESS"),
    SUCCESS("CHECK_SUCCESS"),
    FAIL("CHECK_FAIL"), CANCEL("CHECK_CANCEL"),
    UPGRADE_IN_PROGRESS("UPGRADE_IN_PROGRESS"),
    UPGRADE_SUCCESS("UPGRADE_SUCCESS"),
    UPGRADE_FAIL("UPGRADE_FAIL"),
    UPGRADE_CANCEL("UPGRADE_CANCEL"),
    REVERT_IN_PROGRESS("REVERT_IN_PROGRESS"),
    REVERT_FAIL("REVERT_FAIL");

    private final String value;

    /**
     * Returns the label rather than the constant name, so CANCEL prints as CHECK_CANCEL while
     * UPGRADE_CANCEL prints unchanged.
     */
    @Override
    public String toString() {
        return this.value;
    }

    public String value(){
        return value;
    }

    /**
     * True selects the upgrade variant and false the check variant, e.g. getSuccessStatus(true)
     * gives UPGRADE_SUCCESS; the three helpers below follow the same rule.
     */
    public static Status getSuccessStatus(boolean isUpgrade){
        return isUpgrade ? UPGRADE_SUCCESS : SUCCESS;
    }

    public static Status getFailStatus(boolean isUpgrade){
        return isUpgrade ? UPGRADE_FAIL : FAIL;
    }

    public static Status getCancelStatus(boolean isUpgrade){
        return isUpgrade ? UPGRADE_CANCEL : CANCEL;
    }

    public static Status getInProgressStatus(boolean isUpgrade){
        return isUpgrade ? UPGRADE_IN_PROGRESS : IN_PROGRESS;
    }

    Status(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
