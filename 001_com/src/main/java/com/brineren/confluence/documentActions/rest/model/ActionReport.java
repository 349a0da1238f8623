package com.brineren.confluence.documentActions.rest.model;

import com.brineren.confluence.documentActions.services.model.search.ActionTypes;

import lombok.Data;

/**
 * One pending action (an approval or a task) of a user on a page, as the document actions report shows it.
 */
@Data
public class ActionReport {

    private String id;
    private ActionTypes type;
    private String name;
    private String details;
    private Long dueDate;
    private Long assignmentDate;
    private AssignerDetails assignerDetails;
    private ContentDetails contentDetails;

    @Data
    public static class ContentDetails {
        private long id;
        private String title;
        private String type;
        private String spaceName;
        private String url;
        private boolean home;
    }

    @Data
    public static class AssignerDetails {
        private String username;
        private String displayName;
        private String avatarUrl;
    }
}
