/*
 * Notice carrying a one-time signing code. The subject uses a fixed i18n key with no arguments and
 * the template is "otp-email". getBody returns null for every message system.
 */
package com.brineren.confluence.adhoc.notification.model;

import com.brineren.confluence.i18n.ComalaI18nBean;

public class SigningTokenNotification extends Notification {

    @Override
    public String getSubject() {
        return ComalaI18nBean.getComalaI18nBean().getText("brineren.esignatures.signing.otp.mail.subject");
    }

    @Override
    public String getTemplateName() {
        return "otp-email";
    }

    @Override
    public String getBody(MessageSystem notificationMessageSystem) {
        // Callers cannot take text from this method. The switch-free return also means a null
        // argument does not throw.
        return null;
    }
}
