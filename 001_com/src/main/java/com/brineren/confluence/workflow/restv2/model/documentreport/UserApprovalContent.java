/*
 * Public-field holder pairing a name and status with the users who have acted and those still
 * pending; without Lombok, callers read and write the fields directly.
 */
package com.brineren.confluence.workflow.restv2.model.documentreport;

import com.brineren.confluence.dataextractor.model.UserContentPropertyModel;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

public class UserApprovalContent {
    public UserApprovalContent() {
    }

    /**
     * Only the name is set here; status and both lists stay null.
     */
    public UserApprovalContent(String name) {
        this.name = name;
    }

    public String name;
    public String status;

    /**
     * JAXB binds this nested class through its public fields rather than accessors.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class CompletedContentPropertyModel {
        public CompletedContentPropertyModel() {
        }

        public CompletedContentPropertyModel(UserContentPropertyModel user, String action, String date) {
            this.user = user;
            this.action = action;
            this.date = date;
        }

        public UserContentPropertyModel user;
        public String action;
        /**
         * The date is held as a String, unlike the long dates used in TaskReport.
         */
        public String date;
    }

    public List<CompletedContentPropertyModel> completed;
    public List<UserContentPropertyModel> pendingApprovers;
}
