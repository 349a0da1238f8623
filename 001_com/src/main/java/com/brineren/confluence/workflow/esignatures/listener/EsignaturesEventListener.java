/*
 * Reacts to a published OneTimePasswordSigningConfigRequested event by e-mailing the token's owner
 * a link to the token validation action. The handler reads the user key and uuid from the event's
 * SigningToken and resolves the user through UserAccessor. It then hands a
 * SigningTokenNotification carrying the link path to AdhocNotificationService for that single
 * recipient. When no user matches the key, only a warning is logged. The nested
 * SigningTokenTemplate supplies a localized subject and a template name for an ad hoc e-mail.
 */
package com.brineren.confluence.workflow.esignatures.listener;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.adhoc.notification.AdhocNotificationService;
import com.brineren.confluence.adhoc.notification.model.AdHocEmail;
import com.brineren.confluence.adhoc.notification.model.SigningTokenNotification;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.esignatures.events.OneTimePasswordSigningConfigRequested;
import com.brineren.confluence.workflow.esignatures.model.SigningToken;

import java.util.Collections;

import javax.validation.constraints.NotNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens for one-time password signing requests and e-mails the user the link to validate the token.
 */
@SuppressWarnings("unused")
public class EsignaturesEventListener extends WorkflowsListener
{

    private static final Logger log = LoggerFactory.getLogger(EsignaturesEventListener.class);
    private final AdhocNotificationService adhocNotificationService;
    private final UserAccessor userAccessor;

    public EsignaturesEventListener(EventPublisher eventPublisher,
                            AdhocNotificationService adhocNotificationService,
                            UserAccessor userAccessor )
    {
        super(eventPublisher);
        this.adhocNotificationService = adhocNotificationService;
        this.userAccessor = userAccessor;
    }

    @EventListener
    public void notifyOneTimePasswordSigningCreated(@NotNull OneTimePasswordSigningConfigRequested event) {
        SigningTokenNotification email = new SigningTokenNotification();
        SigningToken token = event.getToken();
        // The token stores the key as a plain string, and it is wrapped in UserKey because
        // UserAccessor looks users up by that type.
        UserKey userKey = new UserKey(token.getUserKey());
        ConfluenceUser destinationUser = userAccessor.getUserByKey(userKey);
        if (destinationUser != null) {
            // For a token with uuid abc-123, the template receives
            // /users/signing/validateToken.action?uuid=abc-123 under the signingActionPath key.
            email.addContextProperty("signingActionPath", "/users/signing/validateToken.action?uuid=" + token.getUuid());
            adhocNotificationService.sendSimpleEmail(email, Collections.singleton(destinationUser), null);
        } else {
            log.warn("Cannot find user {}, OTP signature creation email not sent", userKey);
        }
    }

    /**
     * The subject comes from the i18n key through the static text lookup, so no action context is
     * needed; the body is rendered from the otp-email template.
     */
    private static class SigningTokenTemplate extends AdHocEmail {
        @Override
        public String getSubject() {
            return ConfluenceActionSupport.getTextStatic("brineren.esignatures.signing.otp.mail.subject");
        }

        @Override
        public String getTemplateName() {
            return "otp-email";
        }
    }
}
