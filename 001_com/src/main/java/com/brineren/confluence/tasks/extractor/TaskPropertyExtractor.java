/*
 * Builds a page's pending-task summary as JSON. extractFrom reads the page's current PageState
 * from StateService, maps each PageTask to a PendingTasksContentProperty, and resolves assignees
 * to user keys through UserAccessor; getJsonOf then serializes the model. One Jackson mapper,
 * configured in the constructor, handles all serialization, including the current model version,
 * and deserialization. Failures are logged and become an empty string or null instead of
 * exceptions.
 */
package com.brineren.confluence.tasks.extractor;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.dataextractor.model.UserKeyListContentProperty;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.extractor.model.PageTasksContentPropertyModel;
import com.brineren.confluence.tasks.extractor.model.PendingTasksContentProperty;
import com.brineren.confluence.tasks.extractor.model.TaskContentPropertyModelVersion;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.workflow.StateService;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskPropertyExtractor {

    private static final Logger log = LoggerFactory.getLogger(TaskPropertyExtractor.class);

	private final StateService stateService;
	private final UserAccessor userAccessor;

	private final ObjectMapper mapper;

	public TaskPropertyExtractor(StateService stateService, UserAccessor userAccessor) {
		this.stateService = stateService;
		this.userAccessor = userAccessor;
		this.mapper = new ObjectMapper();
		// NON_NULL drops properties whose value is null from the written JSON, so unset model
		// fields do not appear at all.
		this.mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
	}

	public String getJsonOf(AbstractPage page) {
		PageTasksContentPropertyModel data = extractFrom(page);
		return serialize(data);
	}

	private PageTasksContentPropertyModel extractFrom(AbstractPage page) {
		// The state is cast to PageState; a null state yields an empty task list and an empty
		// user-key set rather than an error.
		PageState currentState = (PageState) stateService.getCurrentState(page);
		List<PendingTasksContentProperty> pendingTasksContentProperties = extractPendingTasks(currentState);
		Set<String> userKeys = extractPendingTaskUsers(pendingTasksContentProperties);
		PageTasksContentPropertyModel pageTasks = new PageTasksContentPropertyModel();
		pageTasks.setPendingTasksContentProperties(pendingTasksContentProperties);
		pageTasks.setUserKeyListContentProperty(UserKeyListContentProperty.fromKeys(userKeys));
		return pageTasks;
	}

	public <T> String serialize(T data) {
		// Any exception is caught, so callers get an empty string instead of a failure and must
		// treat that as unusable output.
		try {
			return mapper.writeValueAsString(data);
		} catch (Exception e) {
            String className = data == null ? "" : data.getClass().getSimpleName();
            log.error(className + " could not be serialized", e);
            return"";
		}
	}

	public String getCurrentTaskModelVersionJson() {
		return serialize(TaskContentPropertyModelVersion.generateCurrentVersion());
	}

	public PageTasksContentPropertyModel deserialize(String jsonContentProperty) {
		try {
			// A null argument raises NullPointerException, which is caught like malformed JSON;
			// both return null, so callers must check the result.
			return mapper.readValue(jsonContentProperty, PageTasksContentPropertyModel.class);
		} catch (IOException | NullPointerException e) {
            log.error("Error deserializing task content property {} ", jsonContentProperty, e);
			return null;
		}
	}

	private List<PendingTasksContentProperty> extractPendingTasks(PageState pState) {
		if (pState != null) {
			List<PageTask> tasks = pState.getTasks();
			if (tasks != null) {
				// One property per task, kept in the list's order.
				return tasks.stream()
						.map(PendingTasksContentProperty::fromTask)
						.collect(Collectors.toList());
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Assignee names with no matching user are filtered out, and collecting into a set removes
	 * repeats: tasks assigned to A, A and an unknown name yield a single key.
	 */
	private Set<String> extractPendingTaskUsers(List<PendingTasksContentProperty> pendingTasks) {
		if (pendingTasks != null) {
			return pendingTasks.stream()
					.map(currentPendingTask -> userAccessor.getUserByName(currentPendingTask.getAssignedTo()))
					.filter(Objects::nonNull)
					.map(pendingTaskUser -> pendingTaskUser.getKey().toString())
					.collect(Collectors.toSet());
		}
		return Collections.emptySet();
	}
}
