/*
 * Jackson model of a Slack text object, serialized as a type string plus the text itself under the
 * key text.
 */
package com.brineren.confluence.workflow.macros.actions.slack.model;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonValue;

public class SlackContent {

    public enum Types{
        MRKDWN("mrkdwn");

        private String value;

        /**
         * Jackson writes "mrkdwn", the type string Slack uses for markdown text, instead of the
         * constant name MRKDWN.
         */
        @JsonValue
        public String getValue() {
            return value;
        }

        Types(String value) {
            this.value = value;
        }
    }

    @JsonProperty("type")
    private Types type;

    @JsonProperty("text")
    private String text;

    public SlackContent(Types type, String text){
        this.type = type;
        this.text = text;
    }

}
