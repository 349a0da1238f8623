/*
 * Information or error message returned to the client, with a type, title, HTML body, a
 * dismissible flag and a code string. Each constructor stores the code as the name of a
 * MessageCode. The two enums list the allowed message types and codes.
 */
package com.brineren.confluence.workflow.rest.model;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Information or error message indicating the outcome for an operation
 */
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(description = "Information or error message indicating the outcome for an operation")
public class Message {

    /**
     * A free string; nothing in this class checks it against MessageType, so any value is
     * accepted.
     */
    @ApiModelProperty(value = " Type of message from Info|Error", dataType = "string",
            example = "Error")
    public String type;

    @ApiModelProperty(value = "Message title", dataType = "string",
            example = "Credentials required")
    public String title;

    @ApiModelProperty(value = "Value in html to show to the user", dataType = "string",
            example = "Valid user/password are required to process the approval")
    public String html;

    @ApiModelProperty(value = "If the message is dismissible", dataType = "boolean",
            example = "true")
    public boolean closeable;

    /**
     * Holds a MessageCode name as a string, not the enum itself, and stays null when the
     * no-argument constructor is used.
     */
    @ApiModelProperty(value = "Code", dataType = "string")
    public String code;

    public Message() {
    }

    /**
     * Marks the message with the code CUSTOM, stored as the string "CUSTOM".
     */
    @SuppressWarnings("BooleanParameter")
    public Message(String type, String title, String html, boolean closeable) {
        this.type = type;
        this.title = title;
        this.html = html;
        this.closeable = closeable;
        this.code = MessageCode.CUSTOM.toString();
    }

    /**
     * Stores the code by toString, which for this enum is its name:
     * MessageCode.INVALID_CREDENTIALS becomes "INVALID_CREDENTIALS". A null code throws
     * NullPointerException.
     */
    @SuppressWarnings("BooleanParameter")
    public Message(String type, String title, String html, boolean closeable, MessageCode code) {
        this.type = type;
        this.title = title;
        this.html = html;
        this.closeable = closeable;
        this.code = code.toString();
    }

    /**
     * Type names a message can take, such as ERROR or INFO.
     */
    public enum MessageType {
        ERROR,
        WARNING,
        SUCCESS,
        INFO,
        HINT,
        GENERIC
    }

    /**
     * Codes a message can carry; the four-argument constructor always chooses CUSTOM.
     */
    public enum MessageCode {
        INVALID_CREDENTIALS,
        INVALID_PARAMETERS,
        CUSTOM
    }
}
