/*
 * Shows a web item only when the mail server manager reports a default SMTP server, so
 * mail-dependent items stay hidden on instances that have none.
 */
package com.brineren.confluence.workflow.actions.conditions;

import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.conditions.BaseConfluenceCondition;
import com.atlassian.mail.MailFactory;

public class MailServerConfiguredCondition extends BaseConfluenceCondition
{
    protected boolean shouldDisplay(WebInterfaceContext context)
    {
        return MailFactory.getServerManager().getDefaultSMTPMailServer() != null;
    }
}
