/*
 * Builds a JSON snapshot of a page's workflow status. getJsonOf runs extractFrom and then
 * serialize. extractFrom reads the first workflow that has states and the page's current state,
 * then sorts each decorated approval check into approved, rejected or pending lists, with user
 * details built by createUserObject. It then fills the last-final-version fields, either from the
 * published state and the state history or partly from a previously stored model passed as
 * currentJCP. deserialize reads such JSON back into that model type using the same date format.
 */
package com.brineren.confluence.dataextractor;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.actions.ProfilePictureInfo;
import com.brineren.confluence.ipc.api.ApprovalCompletion;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.model.DecoratedApprovalCheck;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;
import com.brineren.workflow.StateService;
import com.brineren.workflow.model.Approval;
import com.brineren.workflow.model.Completion;
import com.brineren.workflow.model.State;
import com.brineren.workflow.model.Workflow;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;

public class WorkflowsPropertyExtractor
{
    private final static Logger log = Logger.getLogger(WorkflowsPropertyExtractor.class);

    private final WorkflowAccessor workflowAccessor;
    private final StateService stateService;
    private final ApprovalManager approvalManager;
    private final PageManager pageManager;
    private final UserAccessor userAccessor;
    private final BootstrapManager bootstrapManager;
    private final WorkflowUserAccessor workflowUserAccessor;

    public WorkflowsPropertyExtractor(WorkflowAccessor workflowAccessor, StateService stateService, ApprovalManager approvalManager,
									  PageManager pageManager, UserAccessor userAccessor, BootstrapManager bootstrapManager,
									  WorkflowUserAccessor workflowUserAccessor)
    {
        this.workflowAccessor = workflowAccessor;
        this.stateService = stateService;
        this.approvalManager = approvalManager;
        this.pageManager = pageManager;
        this.userAccessor = userAccessor;
        this.bootstrapManager = bootstrapManager;
		this.workflowUserAccessor = workflowUserAccessor;
    }

    /**
     * Returns null when the page has no workflow with states or when serialization fails;
     * otherwise it returns the JSON text.
     */
    public String getJsonOf(AbstractPage page, WorkflowsContentPropertyModel currentJCP)
    {
        WorkflowsContentPropertyModel data = extractFrom(page, currentJCP);
        return (data != null ? serialize(data) : null);
    }

    private WorkflowsContentPropertyModel extractFrom(AbstractPage page, WorkflowsContentPropertyModel currentJCP)
    {
        WorkflowsContentPropertyModel cpModel = new WorkflowsContentPropertyModel();

        // Gets one of the workflows of the page
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        // Only the first workflow that has states is read and any others are ignored. A page with
        // none yields null rather than an empty model.
        Workflow workflow = pageWorkflows != null ? pageWorkflows.getFirstWorkflowWithStates() : null;
        if (workflow == null)
            return null;

        //Assuming that there's only one workflow per page
		cpModel.workflowName = workflow.getName();
        // hasWorkflow and isFinal hold the strings "true" or "false", not booleans.
        cpModel.hasWorkflow = Boolean.toString(true);

        // Gets the current state of the page
        PageState pState = (PageState) stateService.getCurrentState(page);
        // With no current state, the model carries only the workflow name and hasWorkflow; the
        // approval and last-final-version fields keep their defaults.
        if (pState == null) {
            return cpModel;
        }
		cpModel.currentState = pState.getState();
		cpModel.currentStateColour = pState.getColour();
		cpModel.currentStateStartedBy = pState.getUserName();
		cpModel.currentStateStartedByInfo = createUserObject(pState.getUserName());
		cpModel.currentStateStart = pState.getDate();
		cpModel.isFinal = Boolean.toString(pState.isPublished());
		cpModel.dueDate = pState.getExpirationDate();
        // This published flag decides which of the three last-final-version branches runs after
        // the loop.
        boolean isFinal = pState.isPublished();

        // Lists the approved, pending and rejected checks
		List<DecoratedApprovalCheck> approvalChecks = approvalManager.getDecoratedApprovalChecks(pageWorkflows, false, false);

		// Each check lands in exactly one list. Approved is tested before rejected, so a check
		// reporting both counts as approved.
		for (DecoratedApprovalCheck approval : approvalChecks) 
		{
			ApprovalContentPropertyModel approvalObj =  new ApprovalContentPropertyModel(approval.getName());
			
			// Pending approvers of this approval
			List<UserContentPropertyModel> approvalPendingApprovers = new ArrayList<UserContentPropertyModel>();

			if (approval.isApproved())
			{
				cpModel.approvedApprovals.add(approval.getName());
				approvalObj.status = "approved";
			}
			else if (approval.isRejected())
			{
				cpModel.rejectedApprovals.add(approval.getName());
				approvalObj.status = "rejected";
			}
			else // Pending case
			{
		    	cpModel.pendingApprovals.add(approval.getName());
				approvalObj.status = "pending";

				// createUserObject returns null for names it cannot resolve, so both this
				// per-approval list and the page-wide pendingApprovers can receive null entries.
				approvalPendingApprovers = approval.getPendingApprovers().stream().map(this::createUserObject)
						.collect(Collectors.toList());

				if (approvalPendingApprovers != null)
					cpModel.pendingApprovers.addAll(approvalPendingApprovers);
		        
		        // Assignees of a pending check who are no longer pending go to finishedApprovers.
		        // For example, assignees [a, b, c] with pending [b] add a and c, if they resolve
		        // to users. Approved and rejected checks add nothing here.
		        List<String> currentApprovalPending = approval.getPendingApprovers();
		        List<String> approvers = approval.getAssignees();
		        for (String assigned : approvers) 
		        {
		            if(!currentApprovalPending.contains(assigned))
		            {
		            	UserContentPropertyModel userContent = createUserObject(assigned);
		            	if (userContent != null) {
                        cpModel.finishedApprovers.add(userContent);
                   		 }
		            }
		        }
			}
		    
		    // Completions are recorded for every check whatever its status, each with its user,
		    // outcome and a date formatted by TimerUtils.
		    List<? extends Completion> completions =
		            (approval.getApprovalCheck() != null ? approval.getApprovalCheck().getCompletions() : null);

		    List<ApprovalContentPropertyModel.CompletedContentPropertyModel> completed = new ArrayList<>();

		    if (completions != null && completions.size() > 0) {
		        for (Completion completion : completions) {
		            completed.add(new ApprovalContentPropertyModel.CompletedContentPropertyModel(createUserObject(completion.getUserName()),
																	completion.getOutcome(), TimerUtils.dateToString(completion.getDate())));
				}
			}

			// For approved or rejected checks this stays the empty list created at the top of the
			// loop.
			approvalObj.pendingApprovers = approvalPendingApprovers;
			approvalObj.completed = completed;
			cpModel.approvals.add(approvalObj);
		}

		// Adds the information of the last version
		if (!isFinal && stateService.getPublishedState(page) != null && currentJCP != null)
		{
			// Reads the published state
			PageState publishedState = (PageState) stateService.getPublishedState(page);
			// First branch: the current state is not final, a published state exists and a
			// previous model was given. Id and number are refreshed from the published state,
			// while the date and approvers are copied from currentJCP, so the history scan is
			// skipped.
			fillLastFinalVersion(cpModel, publishedState);
			// Reuses the last data
			cpModel.lastFinalVersionDate = currentJCP.lastFinalVersionDate;
			if(currentJCP.lastFinalVersionApprovers != null)
					cpModel.lastFinalVersionApprovers.addAll(currentJCP.lastFinalVersionApprovers);
		}
        else if (isFinal || (stateService.getPublishedState(page) != null && currentJCP == null))
        {
		    // Reads the published state
			PageState publishedState = (isFinal ? pState : (PageState) stateService.getPublishedState(page));
			// Second branch: either the current state is itself final and is used directly, or a
			// published state exists but there is no previous model, so everything is rebuilt from
			// history.
			fillLastFinalVersion(cpModel, publishedState);
            // If the version is the actual final version, then date is the date of the publication
			cpModel.lastFinalVersionDate = publishedState.getDate();

			// If the legacy approvals are not in the latest states, search for it in the workflow history
            List<? extends State> statesHistory = stateService.getStates(page);
            // Walks the history from newest to oldest. At the first published state that has a
            // predecessor, the predecessor's approvals become the approvers. For example, [Draft,
            // Review, Published, Draft] reads Review's approvals at i=2. Each non-published entry
            // visited clears the list first, and a published state at index 0 also clears it
            // before the loop ends.
            for (int i = statesHistory.size() - 1; i >= 0; i--)
            {
            	if (statesHistory.get(i).isPublished() && i >= 1)
				{
					List<Approval> previousToFinalApprovals = statesHistory.get(i - 1).getApprovals();
					if (previousToFinalApprovals.size() > 0)
					{
						// Adds the approvers of the state previous to the Final version
						for (Approval approval : previousToFinalApprovals)
						{
							// Each approval is cast to ApprovalCompletion to read its user name;
							// an approval of another type would throw ClassCastException here.
							ApprovalCompletion approvalCompletion = (ApprovalCompletion) approval;
							String approver = approvalCompletion.getUserName();
							UserContentPropertyModel userContent = createUserObject(approver);
							if (userContent != null) {
								cpModel.lastFinalVersionApprovers.add(userContent);
							}
						}
						break;
					} else { //there are no legacy approvals, break the loop and let it empty
						// An empty predecessor ends the search with no approvers, even if older
						// published states had some.
						cpModel.lastFinalVersionApprovers.clear();
                        break;
					}
				} else {
					cpModel.lastFinalVersionApprovers.clear();
				}
            }
        }
        else
        {
			// Third branch: nothing is published, so every last-final-version field is cleared.
			cpModel.lastFinalVersionId = null;
			cpModel.lastFinalVersionNumber = null;
			cpModel.lastFinalVersionDate = null;
			cpModel.lastFinalVersionApprovers.clear();
        }

        return cpModel;
    }

	private void fillLastFinalVersion(WorkflowsContentPropertyModel cpModel, PageState publishedState)
	{
		// Looks up the page at the version recorded in the published state. If the state or that
		// version cannot be found, the id and the number are both set to null.
		if (publishedState != null)
		{
			// Gets the version of the Published state
			AbstractPage finalVersionPage = pageManager.getPageByVersion(publishedState.getPage(), publishedState.getVersion());
			if (finalVersionPage != null)
			{
				// The long id is narrowed to int, and the number gets a "v" prefix, so version 7
				// becomes "v7".
				cpModel.lastFinalVersionId = (int) finalVersionPage.getId();
				cpModel.lastFinalVersionNumber = "v" + finalVersionPage.getVersion();
				return;
			}
		}
		cpModel.lastFinalVersionId = null;
		cpModel.lastFinalVersionNumber = null;
	}


	/**
	 * Creates the standard userContent object from Confluence username
	 * IF the user cannot be found, null is returned
	 */
	private UserContentPropertyModel createUserObject(String username) {
		if(username != null){
			ConfluenceUser confluenceUser = userAccessor.getUserByName(username);
			if (confluenceUser != null) { // The user has not been deleted
				if(log.isDebugEnabled())
					log.debug("creating UserContent for user: "+confluenceUser.getName());

				ProfilePictureInfo picture= userAccessor.getUserProfilePicture(confluenceUser);
				if (picture != null) {
					// The avatar link is the web-app context path joined to the picture's download
					// path, for example "/wiki" + "/download/x.png". With no picture the model has
					// no avatar.
					String path = bootstrapManager.getWebAppContextPath() + picture.getDownloadPath();
					return new UserContentPropertyModel(confluenceUser.getName(), confluenceUser.getFullName(), path);
				}
				return new UserContentPropertyModel(confluenceUser.getName(), confluenceUser.getFullName());

			}else if("com.brineren.workflow".equals(username))// the workflow's own user
			{
				if(log.isDebugEnabled())
					log.debug("creating UserContent for user: com.brineren.workflow");
				// The workflow account name is checked only after the user lookup fails, so a real
				// user with that name takes precedence.
				return new UserContentPropertyModel("com.brineren.workflow",
						"Comala Document Management",
						workflowUserAccessor.getWorkflowUserAvatarPath());
			}

			if(log.isDebugEnabled())
				log.debug("can not create UserContent, user not found: "+username);
			// Unknown names, like a null name below, give null, and callers skip or keep those
			// nulls as shown above.
			return null;
		}

		if(log.isDebugEnabled())
			log.debug("can not create UserContent from a null username");
		return null;
	}

    public static String serialize(WorkflowsContentPropertyModel data)
    {
        // Configures the mapper
		ObjectMapper mapper = new ObjectMapper();
		// Null fields are left out, and dates are written as "yyyy-MM-dd HH:mm:ss" text rather
		// than timestamps. A new mapper and SimpleDateFormat are made on each call, so the
		// non-thread-safe formatter is never shared.
		mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
		mapper.disable(SerializationConfig.Feature.WRITE_DATES_AS_TIMESTAMPS);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mapper.setDateFormat(df);

		// Serialize data as json
        try {
            return mapper.writeValueAsString(data);
        }
        catch(Exception e) {
            log.error("WorkflowsContentPropertyModel could not be serializated", e);
            // Errors are logged and returned as null, which getJsonOf passes on to its caller.
            return null;
        }
    }

    public static WorkflowsContentPropertyModel deserialize(String jsonCP)
    {
        // Configures the mapper
		ObjectMapper mapper = new ObjectMapper();
		mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
		mapper.disable(SerializationConfig.Feature.WRITE_DATES_AS_TIMESTAMPS);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// For reading, only the date format matters, so stored date strings must match this
		// pattern.
		mapper.setDateFormat(df);

		// Deserialize data from json
        try {
			return mapper.readValue(jsonCP, WorkflowsContentPropertyModel.class);
        } catch (IOException | NullPointerException e) {
        	e.printStackTrace();
			return null;
		}
    }
}
