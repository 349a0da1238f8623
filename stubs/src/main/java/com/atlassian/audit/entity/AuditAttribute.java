// Stand-in for the host type com.atlassian.audit.entity.AuditAttribute: an extra name (i18n key) and value
// shown with an audit event.
package com.atlassian.audit.entity;

public class AuditAttribute {

    private final String nameI18nKey;
    private final String value;

    private AuditAttribute(String nameI18nKey, String value) {
        this.nameI18nKey = nameI18nKey;
        this.value = value;
    }

    public static Builder fromI18nKeys(String nameI18nKey, String value) {
        return new Builder(nameI18nKey, value);
    }

    public String getValue() {
        return value;
    }

    public static class Builder {
        private final String nameI18nKey;
        private final String value;

        private Builder(String nameI18nKey, String value) {
            this.nameI18nKey = nameI18nKey;
            this.value = value;
        }

        public AuditAttribute build() {
            return new AuditAttribute(nameI18nKey, value);
        }
    }
}
