/*
 * Assigns each upgrade task its fixed build number, which is returned through
 * AbstractWorkflowsUpgradeTask.getBuildNumber.
 */
package com.brineren.confluence.upgrade;

public enum UpgradeBuildNumbers {
    CONTENT_PROPERTY_POPULATOR(1),
    READ_CONFIRMATION_UPGRADE(2);

    private final int value;

    UpgradeBuildNumbers(int newValue) {
        this.value = newValue;
    }

    public int getValue() { return value; }
};
