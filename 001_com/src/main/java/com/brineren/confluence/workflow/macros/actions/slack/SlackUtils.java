/*
 * Accepts a webhook parameter only if it is non-null and starts with the Slack services webhook
 * prefix.
 */
package com.brineren.confluence.workflow.macros.actions.slack;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SlackUtils {

    private static final String WEBHOOK_PATTERN = "^https:\\/\\/hooks.slack.com\\/services[\\S\\w]*";

    public static boolean validateWebHookUrl(String webHook){
        if (webHook == null) {
            return false;
        }
        Pattern pattern = Pattern.compile(WEBHOOK_PATTERN);
        Matcher matcher = pattern.matcher(webHook);
        // find with the leading ^ anchor tests only the start of the string, so any characters may
        // follow the prefix.
        return matcher.find();
    }
}
