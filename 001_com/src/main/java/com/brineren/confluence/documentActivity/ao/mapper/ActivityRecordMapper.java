/*
 * Converts between the domain Activity and its stored form. On save, activityToRecord builds the
 * main row, copying the first actor, the target, the action type and three details into columns.
 * activityToDetailRecord then turns the remaining details into child rows linked to the saved
 * entity, so that entity must exist first. On load, recordToActivity rebuilds the target, action
 * type and actor, then merges the child rows with the details held in columns. Attachments travel
 * as a JSON array through one shared Jackson ObjectMapper.
 */
package com.brineren.confluence.documentActivity.ao.mapper;

import static com.brineren.confluence.documentActivity.domain.entities.ActionDetailType.IS_PUBLISHED;
import static com.brineren.confluence.documentActivity.domain.entities.ActionDetailType.STATE_ID;
import static com.brineren.confluence.documentActivity.domain.entities.ActionDetailType.STATE_NAME;

import com.brineren.confluence.documentActivity.ao.entity.ActivityRecordEntity;
import com.brineren.confluence.documentActivity.ao.entity.ActivityRecordOrigin;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityDetailsRecord;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityDetailsRecordImpl;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecordImpl;
import com.brineren.confluence.documentActivity.domain.entities.Action;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetail;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetailType;
import com.brineren.confluence.documentActivity.domain.entities.ActionDetails;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.domain.entities.Actor;
import com.brineren.confluence.documentActivity.domain.entities.Target;
import com.brineren.confluence.documentActivity.domain.entities.TargetAttachment;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.license.ComalaDocumentAppManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.WorkflowUserException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides methods for both directions of mapping:
 * - {@link Activity} to {@link BaseActivityRecord} and {@link BaseActivityDetailsRecord}
 * - {@link BaseActivityRecord} to {@link Activity}
 *
 * When mapping from AO objects to domain objects, it builds
 * {@link ActionType}, {@link Action}, {@link Actor} and {@link Target}
 */
public class ActivityRecordMapper {

	private static final Logger log = LoggerFactory.getLogger(ActivityRecordMapper.class);

    /**
     * Details stored in activity record columns rather than child rows; activityToDetailRecord
     * skips them and recordToActivity adds them back from the columns.
     */
    private static final List<ActionDetailType> DETAILS_PRESENT_IN_RECORD = Arrays
                        .asList(IS_PUBLISHED, STATE_ID, STATE_NAME);


    /**
     * Used for attachment JSON in both directions; it is never reconfigured after construction.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Builds Actor objects from stored user keys when reading records.
     */
    private final ActorUtils actorUtils;

    public ActivityRecordMapper(ActorUtils actorUtils) {
		this.actorUtils = actorUtils;
	}

    /**
     * Map {@link Activity} properties to a {@link BaseActivityRecord}
     * @param activity Object to map
     * @return mapped object
     * @throws IOException If {@link TargetAttachment} serialization fails
     */
    public BaseActivityRecord activityToRecord(Activity activity, ActivityRecordOrigin origin) throws IOException {
		// Only the first actor's id is kept; an empty actor list makes get(0) throw.
		BaseActivityRecord activityRecord =  new BaseActivityRecordImpl(
				activity.getMoment(),
				activity.getAction().getActors().get(0).getId(),
				Long.valueOf(activity.getTarget().getTargetId()),
				activity.getTarget().getTargetVersion(),
				activity.getTarget().getSpaceId(),
				activity.getAction().getActionType().getType().toString(),
				activity.getAction().getActionType().getSubtype().toString()
		);

		List<TargetAttachment> attachments = activity.getTarget().getAttachmentList();
		// Null and empty lists both leave the column null, so on read setAttachmentList is
		// skipped.
		if (attachments != null && !attachments.isEmpty()) {
			String attachmentsStr = objectMapper.writeValueAsString(attachments);
			activityRecord.setTargetAttachments(attachmentsStr);
		}

		// A missing details object is replaced by an empty one, so the lookups below run on an
		// empty set instead of a null reference.
		ActionDetails actionDetails = activity.getAction().getActionDetails() != null
				? activity.getAction().getActionDetails() : new ActionDetails();
		// Boolean.valueOf gives false for a missing or non-"true" value, which fits the not-null
		// column: null gives false, "TRUE" gives true.
		activityRecord.setFinalVersion(Boolean.valueOf(actionDetails.getDetailValue(IS_PUBLISHED)));
		// A missing state id stays null; a non-numeric one throws NumberFormatException.
		activityRecord.setStateId(actionDetails.getDetailValue(STATE_ID) != null
				? Long.valueOf(actionDetails.getDetailValue(STATE_ID)) : null);
		activityRecord.setStateName(actionDetails.getDetailValue(STATE_NAME));

		activityRecord.setOrigin(origin.getValue());
		// Stamps the app info string from the component looked up at call time.
		activityRecord.setAppVersion(getComalaDocumentAppManager().getAppInfo());

		return activityRecord;
	}


    /**
     * Map {@link Activity} properties to one or more {@link BaseActivityDetailsRecord}
     * @param activity Object to map
     * @param activityRecordEntity Associated {@link BaseActivityRecord}
     * @return mapped objects
     */
    public List<BaseActivityDetailsRecord> activityToDetailRecord(Activity activity,
                                                                  ActivityRecordEntity activityRecordEntity) {

        // Always returns a list, empty when the action has no details.
        List<BaseActivityDetailsRecord> activityDetailsRecords = new ArrayList<>();

        ActionDetails actionDetails = activity.getAction().getActionDetails();

        if (actionDetails != null) {
            // For example, details IS_PUBLISHED, STATE_NAME and one other type yield a single row,
            // for that other detail.
            activityDetailsRecords. addAll(actionDetails.stream()
                    .filter(actionDetail -> !isDetailPresentInRecord(actionDetail.getType()))
                    .map(actionDetail -> createDetailsRecord(actionDetail, activityRecordEntity))
                    .collect(Collectors.toList()));
        }

        return activityDetailsRecords;
    }

    /**
     * Map {@link Activity} properties from an {@link BaseActivityRecord}
     * @param activityRecord Object to map
     * @return mapped object or null if activityRecord is null
     */
    public Activity recordToActivity(BaseActivityRecord activityRecord) throws IOException, WorkflowUserException {

        if (activityRecord == null) {
        	return null;
		}

        Target target = new Target();
        target.setTargetId(activityRecord.getPageId());
        target.setTargetVersion(activityRecord.getPageVersion());
        target.setSpaceId(activityRecord.getSpaceId());

		// A null or empty column means no attachments; otherwise the JSON array is read back into
		// a fixed-size list.
		if(!StringUtils.isEmpty(activityRecord.getTargetAttachments())) {
			List<TargetAttachment> attachments = Arrays
					.asList(objectMapper.readValue(activityRecord.getTargetAttachments(), TargetAttachment[].class));

			target.setAttachmentList(attachments);
		}

		// Rebuilt from the type and subtype strings that activityToRecord wrote with toString.
		ActionType actionType = new ActionType(
                ActionType.Type.fromString(activityRecord.getActionType()),
                ActionType.Subtype.fromString(activityRecord.getActionSubtype())
        );

        // Child-row details come first, then the three details held in columns are added on top.
        ActionDetails actionDetails = recordDetailsToActivity(activityRecord);
        // Column values go back in as strings, mirroring how activityToRecord parsed them: the
        // flag as "true" or "false", the state id as digits or null.
        actionDetails.addDetail(IS_PUBLISHED, activityRecord.isFinalVersion().toString());
        actionDetails.addDetail(STATE_NAME, activityRecord.getStateName());
        actionDetails.addDetail(STATE_ID, activityRecord.getStateId() != null
				? activityRecord.getStateId().toString() : null);

        // The stored actor id is used as the user key.
        Actor actor = actorUtils.buildActorWithKey(activityRecord.getActorId());

        Action action = new Action(actionType, actor, actionDetails);

        return new Activity(target, activityRecord.getMoment(), action);
	}


    /**
     * Turns each child detail row back into a domain detail. Participant-type rows have their
     * comma-separated value split into actors, so "k1,k2" becomes two actors built from keys k1
     * and k2.
     */
    private ActionDetails recordDetailsToActivity(BaseActivityRecord activityRecord) {
        ActionDetails actionDetails = new ActionDetails();

		if (activityRecord.getActivityDetails() != null) {
			List<BaseActivityDetailsRecord> activityDetailsRecords = Arrays.asList(activityRecord.getActivityDetails());
			activityDetailsRecords.forEach(activityDetail -> {
				try {
					ActionDetailType type = ActionDetailType.fromString(activityDetail.getType());
					List<Actor> actors = new ArrayList<>();
					if (ActionDetail.isParticipantType(type)) {
						for (String userKey : activityDetail.getValue().split(",")) {
							actors.add(actorUtils.buildActorWithKey(userKey));
						}
					}
					// Non-participant rows pass null rather than an empty actor list.
					actionDetails.addDetail(type, activityDetail.getValue(), null, actors.isEmpty() ? null : actors);
				} catch (WorkflowUserException e) {
					log.error("Cannot build user for activity participant", e);
				}
			});
		}

		return actionDetails;
    }

    private boolean isDetailPresentInRecord(ActionDetailType type) {
        return DETAILS_PRESENT_IN_RECORD.contains(type);
    }

    /**
     * Copies type, value and key, and links the row to its parent entity.
     */
    private BaseActivityDetailsRecord createDetailsRecord(ActionDetail actionDetail,
                                                                ActivityRecordEntity activityRecordEntity) {
        return new BaseActivityDetailsRecordImpl(
                actionDetail.getType().toString(),
                actionDetail.getValue(),
				actionDetail.getKey(),
                activityRecordEntity);

    }

	/**
	 * Looked up from the plugin container on each call rather than injected.
	 */
	private ComalaDocumentAppManager getComalaDocumentAppManager() {
		return PluginContainerManager.getComponent(ComalaDocumentAppManager.class);
	}
}
