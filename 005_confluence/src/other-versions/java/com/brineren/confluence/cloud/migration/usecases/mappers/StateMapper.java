/*
 * Builds a migration State for a page from its document activity entries. It combines the page's
 * current approval checks, the first state-defining activity, the last expiry change and the
 * published version. map(content, activities) is the entry point and returns null when there are
 * no activities. The constructor fills an ordered list of activity mappers, and each activity is
 * converted by the first mapper that accepts it, so the list order decides precedence.
 */
package com.brineren.confluence.cloud.migration.usecases.mappers;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.cloud.migration.entity.domain.activity.Actor;
import com.brineren.confluence.cloud.migration.entity.domain.migration.Approval;
import com.brineren.confluence.cloud.migration.entity.domain.migration.State;
import com.brineren.confluence.cloud.migration.usecases.mappers.activity.approval.ApprovalApprovedMapper;
import com.brineren.confluence.cloud.migration.usecases.mappers.activity.approval.ApprovalAssignedMapper;
import com.brineren.confluence.cloud.migration.usecases.mappers.activity.approval.ApprovalRejectedMapper;
import com.brineren.confluence.cloud.migration.usecases.mappers.activity.approval.ApprovalUnassignedMapper;
import com.brineren.confluence.cloud.migration.usecases.mappers.activity.state.StateDueDateMapper;
import com.brineren.confluence.cloud.migration.usecases.mappers.activity.state.StateTransitionMapper;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.util.FancyDateFormatter;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.model.DecoratedApprovalCheck;
import com.brineren.workflow.StateService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.mapstruct.factory.Mappers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateMapper {
    private static final Logger log = LoggerFactory.getLogger(StateMapper.class);

    /**
     * Obtained through MapStruct's Mappers factory; it converts the first acting user into a
     * migration Actor.
     */
    private final ActorMapper actorMapper = Mappers.getMapper(ActorMapper.class);
    private final WorkflowAccessor workflowAccessor;
    private final ApprovalManager approvalManager;
    private final StateService stateService;
    /**
     * applyMappers consults this list in insertion order and stops at the first mapper whose
     * shouldApply is true, so the state mappers take precedence over the approval mappers.
     */
    final List<ActivityMapper> mappers = new ArrayList<>();
    private final ApprovalsMapper approvalsMapper;

    public StateMapper(final WorkflowAccessor workflowAccessor, final ApprovalManager approvalManager, StateService stateService, final UserAccessor userAccessor){
        this.workflowAccessor = workflowAccessor;
        this.approvalManager = approvalManager;
        this.stateService = stateService;

        approvalsMapper = new ApprovalsMapper(userAccessor);

        // STATE activities
        mappers.add(new StateTransitionMapper());
        mappers.add(new StateDueDateMapper());

        // APPROVAL activities
        mappers.add(new ApprovalAssignedMapper());
        mappers.add(new ApprovalUnassignedMapper());
        mappers.add(new ApprovalApprovedMapper());
        mappers.add(new ApprovalRejectedMapper());
    }

    public State map(AbstractPage content, List<Activity> activities){
        PageWorkflows pageWorkflows = this.workflowAccessor.getPageWorkflows(content);
        // Default used when the page has no workflows or no approval checks. Otherwise it is
        // replaced by the list collected below.
        List<Approval> approvals = Collections.synchronizedList(new ArrayList<>());

        // Null or empty activities return null straight away, skipping the approval and
        // published-state lookups.
        if (activities != null && !activities.isEmpty()) {
            if (pageWorkflows != null) {
                List<DecoratedApprovalCheck> approvalChecks = this.approvalManager.getDecoratedApprovalChecks(pageWorkflows, true, false);
                if (approvalChecks != null) {
                    // Checks that approvalsMapper turns into null are dropped rather than kept as
                    // empty entries.
                    approvals = approvalChecks.stream()
                            .map(approvalsMapper::map)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());
                }
            }

            // Takes the first STATE activity in the given order whose subtype is transition, init
            // or override. When none exists, a blank State is used so the later setters still have
            // a target.
            State state = activities.stream()
                    .filter((act) -> ActionType.Type.STATE.equals(act.getAction().getActionType().type) && (ActionType.Subtype.STATE_TRANSITION.equals(act.getAction().getActionType().subtype) || ActionType.Subtype.STATE_INIT.equals(act.getAction().getActionType().subtype) || ActionType.Subtype.STATE_OVERRIDE.equals(act.getAction().getActionType().subtype)))
                    .map(this::map)
                    .findFirst()
                    .orElse(new State());

            // reduce keeps the last matching expiry update in list order; with updates A then B, B
            // wins. Its NEW_EXPIRY_DATE value is parsed as epoch milliseconds, so non-numeric text
            // throws NumberFormatException.
            activities.stream()
                    .filter((act) -> ActionType.Type.STATE.equals(act.getAction().getActionType().type) && ActionType.Subtype.STATE_EXPIRY_UPDATE.equals(act.getAction().getActionType().subtype))
                    .reduce((first, second) -> second)
                    .ifPresent(stateDueDateActivity -> state.setExpires(FancyDateFormatter.convertEpochToFormattedDate(Long.parseLong(stateDueDateActivity.getAction().getActionDetails().getDetail(ActionDetailType.NEW_EXPIRY_DATE).getValue()), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")));

            // With no approvals, both approvals and approvers stay null on the state.
            if (!approvals.isEmpty()) {
                state.setApprovals(approvals);
                state.setApprovers(approvals.stream()
                        .filter((approval) ->  approval.getApprovers() != null && !approval.getApprovers().isEmpty())
                        .flatMap((approval) -> approval.getApprovers().stream())
                        .collect(Collectors.toList())
                );
            }

            // Fully qualified because the name clashes with the migration State class.
            com.brineren.workflow.model.State publishedState = this.stateService.getPublishedState(content);
            if (publishedState != null) {
                state.setApprovedVersion(publishedState.getContentVersion());
            }

            // Map activity entries for this state to migration cloud activity
            List<com.brineren.confluence.cloud.migration.entity.domain.activity.Activity> stateActivities = activities.stream()
                    .map(this::applyMappers)
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparing(com.brineren.confluence.cloud.migration.entity.domain.activity.Activity::getTimestamp))
                    .collect(Collectors.toList());
            // Every activity, not only STATE ones, goes through applyMappers. Those that no mapper
            // accepts are dropped, and the remainder are sorted by timestamp before replacing the
            // state's default empty list.
            state.setActivities(stateActivities);

            return state;
        }
        return null;
    }

    /**
     * Copies the target id and version and several action details into a new State. Colour is set
     * only when non-null, while comment is copied even if null.
     */
    private State map(Activity activity){
        State state = new State();
        if(activity==null) return state;
        state.setContentId(String.valueOf(activity.getTarget().getTargetId()));
        state.setContentVersion(activity.getTarget().getTargetVersion());
        state.setName(activity.getAction().getActionDetails().getDetail(ActionDetailType.STATE_NAME).getValue());
        state.setFinal(Boolean.parseBoolean(activity.getAction().getActionDetails().getDetail(ActionDetailType.IS_PUBLISHED).getValue()));

        String colour = activity.getAction().getActionDetails().getDetail(ActionDetailType.STATE_COLOUR).getValue();
        if(colour != null){
            state.setColour(colour);
        }
        state.setComment(activity.getAction().getActionDetails().getDetail(ActionDetailType.STATE_COMMENT).getValue());
        state.setUser(actorListToPerformer(activity.getAction().getActors()));

        return  state;
    }

    /**
     * Only the first actor is converted; a null list or an empty list both give null.
     */
    private Actor actorListToPerformer(List<com.brineren.confluence.documentActivity.domain.entities.Actor> list){
        if(list == null){
            return null;
        }

        Actor actor = null;
        if (!list.isEmpty()) {
            actor = actorMapper.pageActivityActorToMigrationActivityActor(list.get(0));
        }
        return actor;
    }

    /**
     * Returns null when no mapper accepts the activity, and the caller filters those nulls out.
     */
    private com.brineren.confluence.cloud.migration.entity.domain.activity.Activity applyMappers(Activity activity) {
        ActivityMapper actMapper = mappers.stream()
                .filter(mapper -> mapper.shouldApply(activity))
                .findFirst()
                .orElse(null);

        if(actMapper == null) return null;

        return actMapper.map(activity);
    }
}
