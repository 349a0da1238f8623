/*
 * Jackson model of one Slack layout block. Its type is written as a string through the enum's
 * JsonValue, and its content is written under the key text.
 */
package com.brineren.confluence.workflow.macros.actions.slack.model;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonValue;

public class SlackBlock {
    public enum Types{
        SECTION("section");

        private String value;

        /**
         * JsonValue makes Jackson write the lower-case value "section" rather than the constant
         * name SECTION.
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
    private SlackContent content;

    public SlackBlock(Types type, SlackContent content){
        this.type = type;
        this.content = content;

    }
}
