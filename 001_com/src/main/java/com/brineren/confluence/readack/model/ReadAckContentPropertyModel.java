/*
 * JSON shape of the read-ack content property: overall status, user counts and a due date that is
 * read through a custom deserializer and written in "yyyy-MM-dd HH:mm:ss" form.
 */
package com.brineren.confluence.readack.model;

import com.brineren.confluence.readack.dataextractor.CustomerDateAndTimeDeserialize;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

public class ReadAckContentPropertyModel {
	public String readAckStatus;
	public Integer pendingUsers;
	public Integer ackUsers;
	@JsonDeserialize(using = CustomerDateAndTimeDeserialize.class)
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	public Date readAckDueDate;
}
