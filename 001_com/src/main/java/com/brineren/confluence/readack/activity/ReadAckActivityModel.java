/*
 * Holds one activity entry: when it happened, the page status it records, and an optional page
 * version. JAXB binds the public fields directly, converting status through PageStatusTypeAdapter.
 */
package com.brineren.confluence.readack.activity;

import com.brineren.confluence.readack.model.ReadAckStatusType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
public class ReadAckActivityModel {

    public Long timestamp;
    @XmlJavaTypeAdapter(ReadAckStatusType.PageStatusTypeAdapter.class)
    public ReadAckStatusType.PageStatusType status;
    /**
     * May be null. The activity manager stores a null version as JSON null and reads it back as
     * null.
     */
    public Integer version;

    public ReadAckActivityModel(Long timestamp, ReadAckStatusType.PageStatusType status, Integer version) {
        this.timestamp = timestamp;
        this.status = status;
        this.version = version;
    }
}
