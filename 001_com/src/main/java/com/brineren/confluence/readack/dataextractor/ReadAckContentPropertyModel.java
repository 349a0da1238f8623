/*
 * Public-field model Jackson binds a read-acknowledgement content property to, including its
 * status, user counts and due date.
 */
package com.brineren.confluence.readack.dataextractor;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

public class ReadAckContentPropertyModel {
    public String readAckStatus;
    /**
     * Boxed counts stay null when the JSON omits them, unlike int, which would read as zero.
     */
    public Integer pendingUsers;
    public Integer ackUsers;
    /**
     * Reading goes through CustomerDateAndTimeDeserialize, while the pattern sets the format
     * Jackson 2 uses when writing the date.
     */
    @JsonDeserialize(using = CustomerDateAndTimeDeserialize.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    public Date readAckDueDate;
}
