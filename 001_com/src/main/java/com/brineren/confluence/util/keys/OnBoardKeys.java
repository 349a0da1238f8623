/*
 * Enum of onboarding key strings; toString returns the stored key rather than the constant name.
 */
package com.brineren.confluence.util.keys;

public enum OnBoardKeys {
    PAGE_HIDE_CHECK("onboardingPageHideChecked"),
    SHOW_PAGE_ONBOARDING("showPageOnboarding"),
    SEEN_DATE("onboardingSeenDate");

    private final String stringValue;

    OnBoardKeys(String value) {
        stringValue = value;
    }

    public String toString() {
        return this.stringValue;
    }
}
