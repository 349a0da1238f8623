/*
 * Data holder for one approval: its name, its status, whether it has a condition, the completed
 * actions and the pending approvers. With XmlAccessType.FIELD, JAXB binds the public fields
 * directly, so the getter on the nested class plays no part in that mapping.
 */
package com.brineren.confluence.dataextractor.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ApprovalContentPropertyModel {

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class CompletedContentPropertyModel {
        public String user;
        public String action;
        public String date;

        /**
         * JAXB needs a no-arg constructor to create instances when unmarshalling.
         */
        public CompletedContentPropertyModel() {
        }

        public CompletedContentPropertyModel(String user, String action, String date) {
            this.user = user;
            this.action = action;
            this.date = date;
        }

        public String getUser() {
            return user;
        }
    }

    public String name;

    public String status;

    public boolean hasCondition;

    public List<CompletedContentPropertyModel> completed;
    public UserKeyListContentProperty pendingApprovers;

    public ApprovalContentPropertyModel() {

    }

    public ApprovalContentPropertyModel(String name) {
        this.name = name;
    }

}
