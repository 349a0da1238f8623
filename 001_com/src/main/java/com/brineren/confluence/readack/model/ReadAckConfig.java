/*
 * JAXB-bound snapshot of a read-acknowledgement setup for one page version and page state, whose
 * fields are read and written directly. Both constructors start status at PENDING.
 */
package com.brineren.confluence.readack.model;

import java.io.Serializable;

import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "readAckConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReadAckConfig  implements Serializable {

	public Long pageId;
	
	public Integer pageVersion;
	
	public Integer pageStateId;
	
	/**
	 * Only dueDate is marked nullable; a null value means no due date was given.
	 */
	@Nullable
	public Long dueDate;
	
	public Long creationDate;
	
	public Boolean changeDueDate;
	
	@XmlJavaTypeAdapter(ReadAckStatusType.PageStatusTypeAdapter.class)
	public ReadAckStatusType.PageStatusType status;
	
public ReadAckConfig() {
	this.status = ReadAckStatusType.PageStatusType.PENDING;
}
	
	
public ReadAckConfig(Long pageId, Integer pageVersion, Integer pageStateId, Long creationDate, Long dueDate, Boolean changeDueDate) {
	this.pageId = pageId;
	this.pageVersion = pageVersion;
	this.pageStateId = pageStateId;
	this.status = ReadAckStatusType.PageStatusType.PENDING;
	this.creationDate = creationDate;
	this.dueDate = dueDate;
	// A null changeDueDate becomes true, so passing null behaves like passing true. The
	// no-argument constructor skips this step and leaves the field null.
	if (changeDueDate == null) {
		this.changeDueDate=true;
	} else {
		this.changeDueDate=changeDueDate;
	}
}

}
