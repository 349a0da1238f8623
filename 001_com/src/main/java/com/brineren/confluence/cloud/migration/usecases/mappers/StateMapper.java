/*
 * Builds the migration State of a page from its document activity list, or returns null when that
 * list is null or empty. The base fields come from the first transition, init or override
 * activity, and the expiry comes from the last expiry update. Approvals come from the page's
 * workflows, and the approved version comes from the published state. Every activity is converted
 * by the first registered ActivityMapper that accepts it, and the results are sorted by timestamp.
 * The names of visited states are recorded last.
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
import com.brineren.confluence.states.model.PageState;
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

/** Mapper logic for states */
public class StateMapper {

    private static final Logger log = LoggerFactory.getLogger(StateMapper.class);

    private final ActorMapper actorMapper = Mappers.getMapper(ActorMapper.class);
    private final WorkflowAccessor workflowAccessor;
    private final ApprovalManager approvalManager;
    private final StateService stateService;

    /**
     * Order is precedence: applyMappers uses the first mapper whose shouldApply returns true.
     */
    final List<ActivityMapper> mappers = new ArrayList<>();

    private final ApprovalsMapper approvalsMapper;

    public StateMapper(WorkflowAccessor workflowAccessor, ApprovalManager approvalManager, StateService stateService, UserAccessor userAccessorManager) {
        this.workflowAccessor = workflowAccessor;
        this.approvalManager = approvalManager;
        this.stateService = stateService;

        approvalsMapper = new ApprovalsMapper(userAccessorManager);

        // Registration order sets which mapper wins when more than one would accept an activity.
        mappers.add(new StateTransitionMapper());
        mappers.add(new StateDueDateMapper());
        mappers.add(new ApprovalAssignedMapper());
        mappers.add(new ApprovalUnassignedMapper());
        mappers.add(new ApprovalApprovedMapper());
        mappers.add(new ApprovalRejectedMapper());
    }

    public State map(AbstractPage content, List<Activity> activities) {
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(content);
        // Stays empty unless the page has workflows and approval checks. In that case it is
        // replaced by the collected list.
        List<Approval> approvals = Collections.synchronizedList(new ArrayList<>());

        // A null or empty activity list returns null without consulting approvals or states.
        if (activities != null && !activities.isEmpty()) {
            if (pageWorkflows != null) {
                List<DecoratedApprovalCheck> approvalChecks = approvalManager.getDecoratedApprovalChecks(pageWorkflows, true, false);
                if (approvalChecks != null) {
                    approvals = approvalChecks.stream()
                            .map(approvalsMapper::map)
                            .filter(Objects::nonNull)
                            .collect(Collectors.toList());
                }
            }

            // The first matching activity in list order supplies name, colour and user. If none
            // matches, an empty State is used so the later steps still fill in expiry, approvals
            // and activities.
            State state = activities.stream()
                    .filter(this::isStateTransitionActivity)
                    .map(this::map)
                    .findFirst().orElse(new State());

            // When several expiry updates exist, the last one in list order that carries a new
            // expiry detail wins. That detail must be an epoch number in text form, which is
            // rendered with a pattern ending in a literal 'Z'.
            activities.stream()
                    .filter(act -> ActionType.Type.STATE.equals(act.getAction().getActionType().getType()) &&
                            (ActionType.Subtype.STATE_EXPIRY_UPDATE.equals(act.getAction().getActionType().getSubtype())))
                    .filter(act -> act.getAction().getActionDetails() != null
                            && act.getAction().getActionDetails().getDetail(ActionDetailType.NEW_EXPIRY_DATE) != null)
                    .reduce((first, second) -> second)
                    .ifPresent(stateDueDateActivity ->
                            state.setExpires(FancyDateFormatter.convertEpochToFormattedDate(Long.parseLong(stateDueDateActivity.getAction().getActionDetails().getDetail(ActionDetailType.NEW_EXPIRY_DATE).getValue())
                                    , "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                            ));

            // When there are no approvals, neither approvals nor approvers are set on the State.
            if (!approvals.isEmpty()) {
                state.setApprovals(approvals);
                // Approver keys are flattened without removing duplicates. Two approvals that both
                // list key A give A twice.
                state.setApprovers(approvals.stream()
                        .filter(approval -> approval.getApprovers() != null && !approval.getApprovers().isEmpty())
                        .flatMap(approval -> approval.getApprovers().stream())
                        .collect(Collectors.toList())
                );
            }

            // When there is no published state, approvedVersion stays unset.
            com.brineren.workflow.model.State publishedState = stateService.getPublishedState(content);
            if (publishedState != null) {
                state.setApprovedVersion(publishedState.getContentVersion());
            }

            // Activities that no mapper accepts map to null and are dropped. The rest are sorted
            // ascending by timestamp. A null timestamp makes the sort throw NullPointerException,
            // because Comparator.comparing has no null handling.
            List<com.brineren.confluence.cloud.migration.entity.domain.activity.Activity> stateActivities = activities.stream()
                    .map(this::applyMappers)
                    .filter(Objects::nonNull)
                    .sorted(Comparator.comparing(com.brineren.confluence.cloud.migration.entity.domain.activity.Activity::getTimestamp))
                    .collect(Collectors.toList());
            state.setActivities(stateActivities);

            // The result of getStates is cast to a list of PageState. Collecting names into a set
            // means a state visited several times is recorded once.
            List<PageState> states = (List<PageState>) stateService.getStates(content);
            state.setVisitedStates(states.stream().map(PageState::getName).collect(Collectors.toSet()));

            return state;
        }

        return null;
    }

    /** Matches state transition, init and override activities only */
    private boolean isStateTransitionActivity(Activity activity) {
        // Equals is called on the constants, so a null type or subtype simply fails the match
        // instead of throwing.
        return ActionType.Type.STATE.equals(activity.getAction().getActionType().getType()) &&
                (
                        ActionType.Subtype.STATE_TRANSITION.equals(activity.getAction().getActionType().getSubtype()) ||
                                ActionType.Subtype.STATE_INIT.equals(activity.getAction().getActionType().getSubtype()) ||
                                ActionType.Subtype.STATE_OVERRIDE.equals(activity.getAction().getActionType().getSubtype())
                );
    }


    /**
     * Maps a transition, init or override activity to the State;
     * other events are not applicable in this case.
     */
    private State map(Activity activity) {
        // A null activity gives an empty State rather than null.
        State state = new State();

        if (activity == null) {
            return state;
        }

        state.setContentId(String.valueOf(activity.getTarget().getTargetId()));
        state.setContentVersion(activity.getTarget().getTargetVersion());
        state.setName(activity.getAction().getActionDetails().getDetail(ActionDetailType.STATE_NAME).getValue());
        // Boolean.parseBoolean returns true only for "true", ignoring case. Null or any other text
        // gives false.
        state.setFinal(Boolean.parseBoolean(activity.getAction().getActionDetails().getDetail(ActionDetailType.IS_PUBLISHED).getValue()));
        String colour = activity.getAction().getActionDetails().getDetail(ActionDetailType.STATE_COLOUR).getValue();
        // A missing colour leaves the State's own default in place.
        if (colour != null) {
            state.setColour(colour);
        }
        state.setComment(activity.getAction().getActionDetails().getDetail(ActionDetailType.STATE_COMMENT).getValue());
        // Only the first actor is kept as the state's user.
        state.setUser(actorListToPerformer(activity.getAction().getActors()));

        return state;
    }

    /**
     * A null list or an empty list gives null. Otherwise only the first actor is mapped.
     */
    private Actor actorListToPerformer(List<com.brineren.confluence.documentActivity.domain.entities.Actor> list) {
        if (list == null) {
            return null;
        }

        Actor actor = null;
        if (!list.isEmpty()) {
            actor = actorMapper.pageActivityActorToMigrationActivityActor(list.get(0));
        }

        return actor;
    }

    private com.brineren.confluence.cloud.migration.entity.domain.activity.Activity applyMappers(Activity activity) {
        // The first accepting mapper converts the activity. If no mapper accepts it, null is
        // returned and map filters that out.
        ActivityMapper actMapper = mappers.stream().filter(mapper -> mapper.shouldApply(activity)).findFirst().orElse(null);
        if (actMapper == null) {
            return null;
        }

        return actMapper.map(activity);
    }
}
