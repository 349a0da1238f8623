/*
 * Holds the serialized task data of one page: its pending task records, a user key list and its
 * completed task records. The annotations provide accessors, equals, hashCode and toString, plus a
 * no-arg and an all-args constructor. The hand-written builder passes its three values straight to
 * the all-args constructor. Fields left unset on the builder arrive as null. The empty-list and
 * empty() defaults therefore apply only to instances made with the no-arg constructor.
 */
package com.brineren.confluence.tasks.extractor.model;

import com.brineren.confluence.dataextractor.model.UserKeyListContentProperty;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * A model for serializing/deserializing the tasks of a page: its pending tasks, a list of user keys
 * and its completed tasks.
 */
@AllArgsConstructor
@NoArgsConstructor
@Data
public class PageTasksContentPropertyModel {

    private List<PendingTasksContentProperty> pendingTasksContentProperties = new ArrayList<>();

    /**
     * Starts as UserKeyListContentProperty.empty() rather than null, so a model made with the
     * no-arg constructor has a user key list.
     */
    private UserKeyListContentProperty userKeyListContentProperty = UserKeyListContentProperty.empty();

    private List<CompletedTasksContentProperty> completedTasksContentProperties = new ArrayList<>();

    /**
     * @return a new instance of {@link PageTasksContentPropertyModelBuilder}
     */
    public static PageTasksContentPropertyModelBuilder builder() {
        return new PageTasksContentPropertyModelBuilder();
    }

    /**
     * A builder for {@link PageTasksContentPropertyModel}
     */
    public static class PageTasksContentPropertyModelBuilder {
        private List<PendingTasksContentProperty> pendingTasksContentProperties;
        private UserKeyListContentProperty userKeyListContentProperty;
        private List<CompletedTasksContentProperty> completedTasksContentProperties;

        /**
         * Package-private, so code outside this package must start from builder().
         */
        PageTasksContentPropertyModelBuilder() {
        }

        public PageTasksContentPropertyModelBuilder pendingTasksContentProperties(List<PendingTasksContentProperty> pendingTasksContentProperties) {
            this.pendingTasksContentProperties = pendingTasksContentProperties;
            return this;
        }

        public PageTasksContentPropertyModelBuilder userKeyListContentProperty(UserKeyListContentProperty userKeyListContentProperty) {
            this.userKeyListContentProperty = userKeyListContentProperty;
            return this;
        }

        public PageTasksContentPropertyModelBuilder completedTasksContentProperties(List<CompletedTasksContentProperty> completedTasksContentProperties) {
            this.completedTasksContentProperties = completedTasksContentProperties;
            return this;
        }

        public PageTasksContentPropertyModel build() {
            // The argument order must match the field declaration order, because the all-args
            // constructor takes the fields in that order.
            return new PageTasksContentPropertyModel(this.pendingTasksContentProperties, this.userKeyListContentProperty, this.completedTasksContentProperties);
        }

        public String toString() {
            return "PageTasksContentPropertyModel.PageTasksContentPropertyModelBuilder(pendingTasksContentProperties=" + this.pendingTasksContentProperties + ", userKeyListContentProperty=" + this.userKeyListContentProperty + ", completedTasksContentProperties=" + this.completedTasksContentProperties + ")";
        }
    }

}
