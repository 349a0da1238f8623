/*
 * Public fields hold a read acknowledgement status, pending and acknowledged user counts, and a
 * due date read through a custom deserializer.
 */
package com.brineren.confluence.readack.dataextractor;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import org.codehaus.jackson.map.annotate.JsonDeserialize;

public class ReadAckContentPropertyModel {
    public String readAckStatus;
    public Integer pendingUsers;
    public Integer ackUsers;
    @JsonDeserialize(using = CustomerDateAndTimeDeserialize.class)
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    public Date readAckDueDate;
}
