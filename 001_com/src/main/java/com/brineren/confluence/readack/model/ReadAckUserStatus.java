/*
 * JAXB bean that reports one user's acknowledgement state for a page and page state, with its
 * fields bound directly. The two-argument constructor fixes the page identity. userStatus and
 * ackTimestamp stay null until their setters are called, and pageStateId is 0 after the
 * no-argument constructor.
 */
package com.brineren.confluence.readack.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "readAckUserStatus")
@XmlAccessorType(XmlAccessType.FIELD)
public class ReadAckUserStatus {

    private Long pageId;

    private int pageStateId;

    @XmlJavaTypeAdapter(ReadAckStatusType.UserStatusTypeAdapter.class)
    private ReadAckStatusType.UserStatusType userStatus;

    private Long ackTimestamp;


    /**
     * Needed for JAXB unmarshalling, which fills the fields afterwards.
     */
    public ReadAckUserStatus() {}

    public ReadAckUserStatus(final Long pageId, final int pageStateId) {
        this.pageId = pageId;
        this.pageStateId = pageStateId;
    }

    public Long getPageId() {
        return pageId;
    }

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public int getPageStateId() { return pageStateId; }

    public void setPageStateId(final int pageStateId) {
        this.pageStateId = pageStateId;
    }

    public ReadAckStatusType.UserStatusType getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(ReadAckStatusType.UserStatusType userStatus) {
        this.userStatus = userStatus;
    }

    public Long getAckTimestamp() {
        return ackTimestamp;
    }

    public void setAckTimestamp(Long ackTimestamp) {
        this.ackTimestamp = ackTimestamp;
    }
}
