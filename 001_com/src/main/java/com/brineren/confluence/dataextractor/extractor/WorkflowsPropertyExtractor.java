/*
 * Builds the workflow content-property models for a page and turns them into JSON.
 * getFullWorkflowsContentPropertyModel picks the first workflow with states and reads the page's
 * current state. It then walks the decorated approval checks and finishes with the published state
 * and its approvers. The private helpers fill two models in place: the summary
 * WorkflowsContentPropertyModel and the full model that wraps it. One Jackson mapper is set up in
 * the constructor and shared by every serialize call, including the two version-JSON getters.
 */
package com.brineren.confluence.dataextractor.extractor;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.brineren.confluence.dataextractor.model.ApprovalContentPropertyModel;
import com.brineren.confluence.dataextractor.model.FullWorklfowsContentPropertyModel;
import com.brineren.confluence.dataextractor.model.UserContentPropertyModel;
import com.brineren.confluence.dataextractor.model.UserContentPropertyModelBuilder;
import com.brineren.confluence.dataextractor.model.UserKeyListContentProperty;
import com.brineren.confluence.dataextractor.model.WorkflowsContentPropertyModel;
import com.brineren.confluence.dataextractor.model.version.GlobalContentPropertyModelVersion;
import com.brineren.confluence.dataextractor.model.version.WorkflowsContentPropertyModelVersion;
import com.brineren.confluence.ipc.api.ApprovalCompletion;
import com.brineren.confluence.ipc.api.InternalStateService;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.DecoratedApprovalCheck;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;
import com.brineren.workflow.model.Approval;
import com.brineren.workflow.model.Completion;
import com.brineren.workflow.model.Workflow;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowsPropertyExtractor {
	private final static Logger log = LoggerFactory.getLogger(WorkflowsPropertyExtractor.class);
	private final WorkflowAccessor workflowAccessor;
	private final InternalStateService stateService;
	private final ApprovalManager approvalManager;
	private final PageManager pageManager;
	private final UserAccessor userAccessor;
	private final BootstrapManager bootstrapManager;
	private final WorkflowUserAccessor workflowUserAccessor;
	/**
	 * Set up once in the constructor and reused by serialize, so the null-omission and date-format
	 * settings apply to all JSON output from this class.
	 */
	private final ObjectMapper mapper;

	public WorkflowsPropertyExtractor(WorkflowAccessor workflowAccessor, InternalStateService stateService,
									  ApprovalManager approvalManager, PageManager pageManager,
									  UserAccessor userAccessor, BootstrapManager bootstrapManager,
									  WorkflowUserAccessor workflowUserAccessor) {

		this.workflowAccessor = workflowAccessor;
		this.stateService = stateService;
		this.approvalManager = approvalManager;
		this.pageManager = pageManager;
		this.userAccessor = userAccessor;
		this.bootstrapManager = bootstrapManager;
		this.workflowUserAccessor = workflowUserAccessor;
		this.mapper = new ObjectMapper();
		// Null fields are left out of the JSON, so optional values such as dueDate or the
		// last-final-version fields disappear instead of being written as null.
		mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
		// Dates are written as text in the format set just below, not as epoch-millisecond
		// numbers.
		mapper.disable(SerializationConfig.Feature.WRITE_DATES_AS_TIMESTAMPS);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mapper.setDateFormat(df);
	}

	/**
	 * Returns null when the page has no workflow with states. When the workflow exists but the
	 * page has no current state, the result carries only the workflow name and the hasWorkflow
	 * flag. isActionRequest is passed unchanged to the approval manager when it builds the
	 * approval checks.
	 */
	public FullWorklfowsContentPropertyModel getFullWorkflowsContentPropertyModel(
			final AbstractPage page,
			final boolean isActionRequest) {

		WorkflowsContentPropertyModel wcpModel = new WorkflowsContentPropertyModel();
		FullWorklfowsContentPropertyModel fwcpModel = new FullWorklfowsContentPropertyModel();

		PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
		// A null PageWorkflows is handled like a page without a workflow, so the method returns
		// null instead of failing.
		Workflow workflow = pageWorkflows != null ? pageWorkflows.getFirstWorkflowWithStates() : null;
		if (workflow == null) {
			return null;
		}

		// adds workflow name
		wcpModel.workflowName = workflow.getName();
		// there is a workflow for this page
		wcpModel.hasWorkflow = Boolean.toString(true);

		PageState pageCurrentState = stateService.getCurrentState(page);
		if (pageCurrentState != null) {

			extractPageStateData(wcpModel, pageCurrentState);

			// Each check appends its name and approvers to the full model's lists. hasApprovals is
			// written as the string "true" once any check exists; with no checks it keeps whatever
			// value the new model started with.
			for (DecoratedApprovalCheck approvalCheck : approvalManager.getDecoratedApprovalChecks(pageWorkflows, false, isActionRequest)) {
				extractApprovalData(fwcpModel, approvalCheck);
				// the approvals report searches the pages that have approvals
				wcpModel.hasApprovals = Boolean.toString(true);
			}
			// the tasks report searches the pages that have tasks
			if (!pageCurrentState.getTasks().isEmpty()) {
				// Like the other flags, this is stored as the text "true" rather than a boolean.
				wcpModel.hasTasks = Boolean.toString(true);
			}

			// Needs the page as well as its current state, because a non-final current state sends
			// it to the state service to find the last published state.
			extractFinalStateData(fwcpModel, wcpModel, page, pageCurrentState);
		}

		// The summary model is attached last, so both kinds of return carry it: the short one with
		// no current state and the fully filled one.
		fwcpModel.workflowsContentPropertyModel = wcpModel;

		return fwcpModel;
	}

	/**
	 * Copies the current state's name, colour, performer, start time and final flag into the
	 * summary model. Times are stored as epoch milliseconds from Date.getTime(). dueDate stays
	 * null when the state has no expiration date.
	 */
	private void extractPageStateData(WorkflowsContentPropertyModel wcpModel, PageState pageState) {
		// states
		wcpModel.currentState = pageState.getState();
		wcpModel.currentStateColour = pageState.getColour();

		// who started the current state
		wcpModel.currentStateStartedBy = pageState.getPerformer();
		// createUserObject returns null for an unknown or null performer, which is why the user
		// key below is copied only when the info object exists.
		wcpModel.currentStateStartedByInfo = createUserObject(pageState.getPerformer());

		// when did the current state start
		wcpModel.currentStateStart = pageState.getDate().getTime();

		// is current state final
		wcpModel.isFinal = Boolean.toString(pageState.isPublished());

		wcpModel.dueDate = pageState.getExpirationDate() != null ? pageState.getExpirationDate().getTime() : null;


		if (wcpModel.currentStateStartedByInfo != null) {
			wcpModel.currentStateStartedByUserKey = wcpModel.currentStateStartedByInfo.userKeyProperty;
		}
	}

	/**
	 * Sorts each check into exactly one bucket: approved is tested before rejected, so a check
	 * reporting both counts as approved. Only pending checks collect approver keys. Assignees
	 * whose names do not resolve to a user are dropped, and the sets remove repeats within one
	 * check.
	 */
	private void extractApprovalData(FullWorklfowsContentPropertyModel fwcpModel,
									 final DecoratedApprovalCheck approvalCheck) {

		ApprovalContentPropertyModel approvalObj = new ApprovalContentPropertyModel(
				approvalCheck.getName()
		);

		// Approved and rejected checks keep this empty list, so their per-approval
		// pendingApprovers is never null.
		UserKeyListContentProperty approvalPendingApprovers = UserKeyListContentProperty.empty();
		if (approvalCheck.isApproved()) {
			fwcpModel.approvedApprovals.getApprovalNameList().add(approvalCheck.getName());
			approvalObj.status = "approved";
		} else if (approvalCheck.isRejected()) {
			fwcpModel.rejectedApprovals.getApprovalNameList().add(approvalCheck.getName());
			approvalObj.status = "rejected";
		} else {
			fwcpModel.pendingApprovals.getApprovalNameList().add(approvalCheck.getName());
			approvalObj.status = "pending";
			Set<String> pendingApprovers = approvalCheck.getPendingAssignments()
					.stream()
					.map(pendingAssignment -> this.getUserContentIdFromName(pendingAssignment.getAssignee()))
					.filter(Objects::nonNull)
					.collect(Collectors.toSet());

			fwcpModel.pendingApprovers.getUserKeyList().addAll(pendingApprovers);
			// The same resolved keys feed both the page-wide pending list and this approval's own
			// list.
			approvalPendingApprovers = UserKeyListContentProperty.fromKeys(pendingApprovers);

			Set<String> completedApprovers = approvalCheck.getCompletedAssignments()
					.stream()
					.map(completedAssignment -> this.getUserContentIdFromName(completedAssignment.getAssignee()))
					.filter(Objects::nonNull)
					.collect(Collectors.toSet());

			// Completed assignees are gathered only while a check is still pending; once it is
			// approved or rejected, no finished approvers are added for it.
			fwcpModel.finishedApprovers.getUserKeyList().addAll(completedApprovers);
		}


		List<ApprovalContentPropertyModel.CompletedContentPropertyModel> completed = new ArrayList<>();
		// Completions are listed only when the check is up to date and wraps an underlying check.
		// Here an unresolved performer name gives a null key rather than being filtered out, and
		// dates are turned into text by TimerUtils.
		if (approvalCheck.isUpToDate() && approvalCheck.getApprovalCheck() != null) {
			for (Completion completion : approvalCheck.getApprovalCheck().getCompletions()) {
				completed.add(new ApprovalContentPropertyModel.CompletedContentPropertyModel(
						this.getUserContentIdFromName(completion.getPerformer()),
						completion.getOutcome(),
						TimerUtils.dateToString(completion.getDate())
				));
			}
		}

		approvalObj.pendingApprovers = approvalPendingApprovers;
		approvalObj.completed = completed;
		approvalObj.hasCondition = hasApprovalConditions(approvalCheck);
		fwcpModel.approvals.add(approvalObj);
	}

	/**
	 * Finds the last published state. That is the current state when it is final; otherwise the
	 * state service is asked. The approvers of that version come from the approvals on the state
	 * just before it. If there is no published state, the version id, number and date are cleared
	 * and the approver list is set to empty.
	 */
	private void extractFinalStateData(FullWorklfowsContentPropertyModel fwcpModel,
									   WorkflowsContentPropertyModel wcpModel,
									   AbstractPage page,
									   PageState pageCurrentState) {
		// last final version
		PageState publishedState;
		boolean isFinal = pageCurrentState.isPublished();
		if (isFinal) {
			publishedState = pageCurrentState;
		} else {
			publishedState = stateService.getPublishedState(page);
		}

		if (publishedState != null) {
			fillLastFinalVersion(wcpModel, publishedState);
			wcpModel.lastFinalVersionDate = publishedState.getDate().getTime();

			// approvers of the last final version
			PageState stateBeforeLastPublishedState = stateService.getStateBeforePublishedState(page);
			if (stateBeforeLastPublishedState != null) {
				List<Approval> previousToFinalApprovals = stateBeforeLastPublishedState.getApprovals();

				if (previousToFinalApprovals.size() > 0) {
					for (Approval approval : previousToFinalApprovals) {
						// Each approval is read as an ApprovalCompletion to reach its performer.
						// Names that do not resolve to a user key are skipped.
						ApprovalCompletion approvalCompletion = (ApprovalCompletion) approval;
						String approver = approvalCompletion.getPerformer();
						String userContent = this.getUserContentIdFromName(approver);
						if (userContent != null) {
							fwcpModel.lastFinalVersionApprovers.getUserKeyList().add(userContent);
						}
					}

				} else {
					// Whenever no approver keys can be collected, the list is still replaced with
					// an explicit empty one rather than left as it was.
					fwcpModel.lastFinalVersionApprovers = UserKeyListContentProperty.empty();
				}
			} else {
				fwcpModel.lastFinalVersionApprovers = UserKeyListContentProperty.empty();
			}

		} else {
			wcpModel.lastFinalVersionId = null;
			wcpModel.lastFinalVersionNumber = null;
			wcpModel.lastFinalVersionDate = null;
			fwcpModel.lastFinalVersionApprovers = UserKeyListContentProperty.empty();
		}
	}

	/**
	 * Looks up the page at the published state's version. For example, version 7 gives
	 * lastFinalVersionNumber "v7" and that version's page id. If the state has no page or the
	 * lookup finds nothing, both fields are set to null.
	 */
	private void fillLastFinalVersion(WorkflowsContentPropertyModel cpModel, PageState publishedState) {
		if (publishedState != null && publishedState.getPage() != null) {
			AbstractPage finalVersionPage = pageManager.getPageByVersion(publishedState.getPage(), publishedState.getVersion());
			if (finalVersionPage != null) {
				cpModel.lastFinalVersionId = (int) finalVersionPage.getId();
				cpModel.lastFinalVersionNumber = "v" + finalVersionPage.getVersion();
				return;
			}
		}

		cpModel.lastFinalVersionId = null;
		cpModel.lastFinalVersionNumber = null;
	}

	/**
	 * Returns a model for a Confluence user, the fixed model for the "com.brineren.workflow"
	 * name, which has no account, or null for a null or unknown name.
	 */
	private UserContentPropertyModel createUserObject(String username) {

		if (username != null) {
			ConfluenceUser confluenceUser = userAccessor.getUserByName(username);
			if (confluenceUser != null) {
				String userKey = confluenceUser.getKey().getStringValue();
				if (log.isDebugEnabled()) {
					log.debug("creating UserContent for user: " + confluenceUser.getName());
				}

				ProfilePictureInfo picture = userAccessor.getUserProfilePicture(confluenceUser);
				if (picture != null) {
					// The avatar path is the web-app context path plus the picture's download
					// path. For example, "/wiki" and "/images/a.png" give "/wiki/images/a.png".
					// Without a picture, the model is built with no path.
					String path = bootstrapManager.getWebAppContextPath() + picture.getDownloadPath();

					return new UserContentPropertyModelBuilder()
							.withUserName(confluenceUser.getName())
							.withDisplayName(confluenceUser.getFullName())
							.withPath(path)
							.withUserKey(userKey)
							.build();
				}

				return new UserContentPropertyModelBuilder()
						.withUserName(confluenceUser.getName())
						.withDisplayName(confluenceUser.getFullName())
						.withUserKey(userKey)
						.build();

			} else {
				//if comala user
				if ("com.brineren.workflow".equals(username)) {
					if (log.isDebugEnabled()) {
						log.debug("creating UserContent for user: com.brineren.workflow");
					}

					// This account has no Confluence user, so the model gets a fixed display name
					// and the workflow avatar but no user key.
					return new UserContentPropertyModelBuilder()
							.withUserName("com.brineren.workflow")
							.withDisplayName("Comala Document Management")
							.withPath(workflowUserAccessor.getWorkflowUserAvatarPath())
							.build();
				} else {
					if (log.isDebugEnabled()) {
						log.debug("can not create UserContent, user not found: " + username);
					}
				}
			}

		} else {
			if (log.isDebugEnabled()) {
				log.debug("can not create UserContent from a null username");
			}
		}

		return null;
	}

	/**
	 * Resolves a user name to that user's key string, or returns null when no user has that name.
	 * Callers filter or keep that null as they need.
	 */
	private String getUserContentIdFromName(String name) {
		ConfluenceUser userByName = userAccessor.getUserByName(name);
		if (userByName != null) {
			return userByName.getKey().getStringValue();
		}

		return null;
	}

	/**
	 * Serializes the given data into a JSON string, or returns null if it cannot be serialized.
	 */
	public <T> String serialize(T data) {
		// Any exception is logged with the data's simple class name, an empty name when data is
		// null, and null is returned instead of throwing.
		try {
			return mapper.writeValueAsString(data);
		} catch (Exception e) {
			String className = data == null ? "" : data.getClass().getSimpleName();
			log.error(className + " could not be serialized", e);
			return null;
		}
	}

	/**
	 * Returns the current {@link WorkflowsContentPropertyModel} version in JSON format.
	 */
	public String getCurrentWorkflowsModelVersionJson() {
		String serializedWorkflowsVersion = serialize(WorkflowsContentPropertyModelVersion.generateCurrentVersion());
		// Turns a failed serialization into an empty string, so callers always get a non-null
		// value.
		return serializedWorkflowsVersion == null ? "" : serializedWorkflowsVersion;
	}

	/**
	 * Returns the current {@link GlobalContentPropertyModelVersion} version in JSON format.
	 */
	public String getCurrentGlobalModelVersionJson() {
		String serializedGoblalVersion = serialize(GlobalContentPropertyModelVersion.generateCurrentVersion());
		// Same empty-string fallback as the workflows version getter.
		return serializedGoblalVersion == null ? "" : serializedGoblalVersion;
	}

	/**
	 * True when at least one condition is of none of the four kinds: user, approver, group or
	 * view-permission. For example, [user, other] gives true, while [user, group] or an empty list
	 * gives false. A check with no approval also gives false.
	 */
	private boolean hasApprovalConditions(final DecoratedApprovalCheck approvalCheck) {
		com.brineren.confluence.workflow.model.Approval approval = approvalCheck.getApproval();
		if (approval != null) {
			List<Condition> conditions = approval.getConditions();
			return conditions.stream()
					.anyMatch(approval.hasUserCondition().negate()
							.and(approval.hasApproverCondition().negate())
							.and(approval.hasGroupCondition().negate())
							.and(approval.hasViewPermissionCondition().negate()));
		}

		return false;
	}

}
