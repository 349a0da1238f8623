/*
 * Posts the macro body to a Slack incoming webhook as one markdown section block. execute checks a
 * dark feature and the webhook parameter first. Only when inExecuteMode reports true does it pass
 * the body through replaceReferences, wrap it as SlackContent in a SlackBlock inside a
 * SlackPayload, serialize that with Jackson and hand it to doPost. doPost sends it through the SAL
 * request factory, and checkStatusCode turns the response into a boolean; a false result becomes a
 * MacroException.
 */
package com.brineren.confluence.workflow.macros.actions.slack;

import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.RequestFactory;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.brineren.confluence.workflow.macros.actions.AbstractMessageMacro;
import com.brineren.confluence.workflow.macros.actions.slack.model.SlackBlock;
import com.brineren.confluence.workflow.macros.actions.slack.model.SlackContent;
import com.brineren.confluence.workflow.macros.actions.slack.model.SlackPayload;

import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;

public class SlackChannelMessageMacro extends AbstractMessageMacro {
    private static final Logger log = LoggerFactory.getLogger(SlackChannelMessageMacro.class);

    private final RequestFactory<?> requestFactory;
    private final DarkFeatureManager darkFeatureManager;

    public final static String MACRO_NAME = "slack-channel-message";
    public final static String PARAM_WEBHOOK = "webhook";

    public SlackChannelMessageMacro(@Qualifier("requestFactory") RequestFactory<?> requestFactory,
                                    DarkFeatureManager darkFeatureManager) {
        this.requestFactory = requestFactory;
        this.darkFeatureManager = darkFeatureManager;
    }

    @Override
    protected String getName() {
        return MACRO_NAME;
    }

    @SuppressWarnings("unused")
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        // The macro renders nothing unless the dark feature is enabled for all users; enabling it
        // only for some users is not enough.
        if (!darkFeatureManager.isFeatureEnabledForAllUsers("brineren.workflows.slack.macro.enabled")){
            return "";
        }

        final String webhookUrl = (String) parameters.get(PARAM_WEBHOOK);

        // Validation runs before the execute-mode check, so a missing or malformed webhook
        // parameter raises an error even when the page is only rendered.
        if (!SlackUtils.validateWebHookUrl(webhookUrl)){
            throw new MacroException("WebHook url is not properly defined or formatted");
        }

        if (!inExecuteMode(renderContext)) {
            return "";
        }

        String wikiMessage = replaceReferences(renderContext, body);


        ObjectMapper mapper = new ObjectMapper();

        // The whole body becomes one mrkdwn text object in one section block, serializing as
        // {"blocks":[{"type":"section","text":{"type":"mrkdwn","text":"..."}}]}.
        SlackContent content = new SlackContent(SlackContent.Types.MRKDWN, wikiMessage);
        SlackBlock block = new SlackBlock(SlackBlock.Types.SECTION, content);

        SlackPayload payload = new SlackPayload();
        payload.addBlock(block);

        String payloadString = "";
        {
            try {
                payloadString = mapper.writeValueAsString(payload);
            } catch (IOException e) {
                log.error("Error serializing object int json", e);
            }
        }

        // Every failure inside doPost, whether an exception or a non-200 status, arrives here as
        // false and is turned into a MacroException.
        final boolean success = doPost(payloadString, webhookUrl);
        if (!success){
            throw new MacroException("Failed to send the slack channel message");
        }

        return null;
    }

    /**
     * Perform a post request on the url given
     *
     * @param postData post data to post
     * @param url url to post to
     * @return true if the response is 200 OK
     */
    private boolean doPost(String postData, String url) {
        try {
            // executeAndReturn passes the response to checkStatusCode, whose boolean becomes the
            // result; exceptions from creating or executing the request are logged and yield
            // false.
            Request<?, ?> request = requestFactory.createRequest(Request.MethodType.POST, url);
            request.setRequestBody(postData);
            return request.executeAndReturn(this::checkStatusCode);
        } catch (ResponseException e) {
            // the webhook url carries a secret token, so it is not logged
            log.error("Error doing Post request to the Slack webhook", e);
        } catch (Exception e) {
            log.error("error", e);
        }

        return false;
    }

    private boolean checkStatusCode(Response response) {
        // Only status 200 counts as success; any other code, such as 204 or 400, is logged and
        // gives false.
        if (response.getStatusCode() != 200) {
            log.error("Response of post to slack was {}", response.getStatusCode());
            return false;
        }
        return true;
    }

}
