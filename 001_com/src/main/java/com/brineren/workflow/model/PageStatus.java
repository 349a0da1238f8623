/*
 * Holds one page's workflow status as a plain bean: callers fill fields through the setters or
 * constructors, and JAXB field access serializes the fields, with the hover description getter
 * marked as an XML attribute. toAjsParams renders a chosen subset of the fields as escaped hidden
 * inputs inside a fieldset, reading the current user from Confluence's thread-local and the
 * localized button titles from the static text lookup. getHoverDescription is computed on each
 * call from the state description, expiry date and expired flag, and falls back to the state name.
 * Setters therefore have to run before either rendering method for their values to appear.
 */
package com.brineren.workflow.model;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.workflow.rest.model.Message;
import com.opensymphony.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Page workflow status, serialized to XML/JSON.
 */
@XmlRootElement(name = "status")
@XmlAccessorType(XmlAccessType.FIELD)
public class PageStatus {

    /**
     * Also the last fallback of getHoverDescription when neither a description nor an expiration
     * date is set.
     */
    private String stateName;
    private String stateComment;
    private String stateDescription;
    private String stateColour;
    /**
     * Besides being emitted itself, decides which localized alternate-view title toAjsParams
     * writes.
     */
    private boolean finalState;
    private boolean versionsCompleted;
    private String assignee;
    private String publishedStateName;
    private String publishedStateDescription;
    private String publishedStateColour;
    private String alternateViewStateName;
    private String alternateViewUrl;
    private boolean hasFinalState;
    private boolean publishedView;
    /**
     * Written to the AJS parameters under the id workflowAdmin.
     */
    private boolean admin;
    /**
     * Created here so that addMessage works straight after the no-arg constructor; getMessages
     * hands out this same list, so changes made through it change this status.
     */
    private List<Message> messages = new ArrayList<>();
    private int activeTasks;
    /**
     * Emitted to the AJS parameters under the id approvalMinQuery.
     */
    private int userSearchMinCharacters;
    private boolean taskable;
    private boolean pageAssignable;
    private boolean adhoc;
    private boolean activityVisible;
    private boolean actionable;
    private boolean hideStates;
    private boolean displayProgressTracker;
    private boolean updatePageStatus;
    private boolean spaceStatusUpgradeSuccess;

    /**
     * Display text placed into the localized expires or expired message of the hover description;
     * expirationDateValue is a separate field that neither rendering method reads.
     */
    private String expirationDate;
    private String expirationDateValue;
    private boolean changeExpirationDate;
    /**
     * Chooses between the expired and the expires message in getHoverDescription.
     */
    private boolean expired;
    private List<String> orderedWorkflowStates;

    private List<com.brineren.confluence.adhoctasks.rest.model.Task> tasks;

    /**
     * Leaves every boolean false, the ints at zero and every reference field null, except
     * messages, which starts empty.
     */
    public PageStatus() {
        // for JSON
    }

    public PageStatus(String stateName, boolean finalState, int userSearchMinCharacters) {
        this();
        this.stateName = stateName;
        this.finalState = finalState;
        this.userSearchMinCharacters = userSearchMinCharacters;
    }

    /**
     * As the three-value constructor, plus whether the space's activity upgrade has completed
     * (documentActivity upgrade service).
     */
    public PageStatus(String stateName, boolean finalState, int userSearchMinCharacters, boolean spaceStatusUpgradeSuccess) {
        // Delegates so the three shared fields are set in one place before the upgrade flag is
        // added.
        this(stateName, finalState, userSearchMinCharacters);
        this.spaceStatusUpgradeSuccess = spaceStatusUpgradeSuccess;
    }

    public boolean isSpaceStatusUpgradeSuccess() {
        return spaceStatusUpgradeSuccess;
    }

    public void setSpaceStatusUpgradeSuccess(boolean spaceStatusUpgradeSuccess) {
        this.spaceStatusUpgradeSuccess = spaceStatusUpgradeSuccess;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public String getStateName() {
        return stateName;
    }

    public boolean isFinalState() {
        return finalState;
    }

    public void setFinalState(boolean finalState) {
        this.finalState = finalState;
    }

    public boolean isVersionsCompleted()
    {
        return versionsCompleted;
    }

    public void setVersionsCompleted(final boolean versionsCompleted)
    {
        this.versionsCompleted = versionsCompleted;
    }

    public String getAlternateViewStateName() {
        return alternateViewStateName;
    }

    public void setAlternateViewStateName(String alternateViewStateName) {
        this.alternateViewStateName = alternateViewStateName;
    }

    public String getAlternateViewUrl() {
        return alternateViewUrl;
    }

    public void setAlternateViewUrl(String alternateViewUrl) {
        this.alternateViewUrl = alternateViewUrl;
    }

    public void addMessage(Message message) {
        messages.add(message);
    }

    /**
     * Copies the given messages onto the end of the existing list; a null argument makes addAll
     * throw a NullPointerException.
     */
    public void addMessages(List<Message> messages) {
        this.messages.addAll(messages);
    }

    public List<Message> getMessages() {
        return messages;
    }

    public int getActiveTasks() {
        return activeTasks;
    }

    public void setActiveTasks(int activeTasks) {
        this.activeTasks = activeTasks;
    }

    /**
     * Returns AJS parameters in the form of a fieldset HTML tag.
     *
     * @return AJS params as fieldset.
     */
    public String toAjsParams() {
        // Inputs are appended in the fixed order below, and the fieldset is closed only after the
        // last one.
        StringBuffer sb = new StringBuffer("<fieldset class=\"hidden parameters\">\n");

        append(sb, "stateName", stateName);
        append(sb, "stateDescription", stateDescription);
        // Uses the computed hover text, so stateDescription, expirationDate, expired and stateName
        // all feed this one value.
        append(sb, "hoverDescription", getHoverDescription());
        append(sb, "finalState", finalState);
        append(sb, "hasFinalState", hasFinalState);
        append(sb, "publishedView", publishedView);
        append(sb, "taskable", taskable);
        append(sb, "activeTasks", activeTasks);
        append(sb, "pageAssignable", pageAssignable);
        append(sb, "workflowAdmin", admin);
        // True when no user is bound to the calling thread, so the output depends on the thread
        // that renders it.
        append(sb, "anonymous", AuthenticatedUserThreadLocal.get() == null);
        append(sb, "alternateViewStateName", alternateViewStateName);
        append(sb, "alternateViewUrl", alternateViewUrl);
        append(sb, "activityVisible", activityVisible);

        append(sb, "approvalMinQuery", userSearchMinCharacters);

        // A final state gets the latest-version title and any other state gets the
        // published-version title, both looked up as localized text.
        if (finalState) {
            append(sb, "alternateViewTitle", ConfluenceActionSupport.getTextStatic("adhocworkflows.alt-view.latest.button.title"));
        } else {
            append(sb, "alternateViewTitle", ConfluenceActionSupport.getTextStatic("adhocworkflows.alt-view.published.button.title"));
        }

        return sb.append("</fieldset>").toString();
    }

    private StringBuffer append(StringBuffer sb, String field, Object value) {
        // A null value leaves out the whole input, so a null string field produces no element at
        // all; booleans and ints are boxed before the call and are never null, so they are always
        // written. For example, with stateDescription null no stateDescription input appears,
        // while finalState false still yields value="false".
        if (value != null) {
            // values are escaped since they end up inside an HTML attribute
            sb.append("<input type=\"hidden\" id=\"" + field + "\" value=\"").append(StringEscapeUtils.escapeHtml(value.toString())).append("\"/>");
        }
        return sb;
    }

    public boolean isHasFinalState() {
        return hasFinalState;
    }

    public void setHasFinalState(boolean hasFinalState) {
        this.hasFinalState = hasFinalState;
    }

    public boolean isPublishedView() {
        return publishedView;
    }

    public void setPublishedView(boolean publishedView) {
        this.publishedView = publishedView;
    }

    public boolean isAdhoc() {
        return adhoc;
    }

    public void setAdhoc(boolean adhoc) {
        this.adhoc = adhoc;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public boolean isActionable() {
        return actionable;
    }

    public void setActionable(boolean actionable) {
        this.actionable = actionable;
    }

    public boolean isUpdatePageStatus() {
        return updatePageStatus;
    }

    public void setUpdatePageStatus(boolean updatePageStatus) {
        this.updatePageStatus = updatePageStatus;
    }

    public boolean isTaskable() {
        return taskable;
    }

    public void setTaskable(boolean taskable) {
        this.taskable = taskable;
    }

    public String getAssignee() {
        return assignee;
    }

    public void setAssignee(String assignee) {
        this.assignee = assignee;
    }

    public boolean isPageAssignable() {
        return pageAssignable;
    }

    public void setPageAssignable(boolean pageAssignable) {
        this.pageAssignable = pageAssignable;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getStateComment() {
        return stateComment;
    }

    public void setStateComment(String stateComment) {
        this.stateComment = stateComment;
    }

    public boolean isActivityVisible() {
        return activityVisible;
    }

    public void setActivityVisible(boolean activityVisible) {
        this.activityVisible = activityVisible;
    }

    public String getStateDescription() {
        return stateDescription;
    }

    @XmlAttribute
    public String getHoverDescription() {
        // Parts are joined in order: the state description, then the expiry message, then the
        // state name only if both were empty.
        StringBuilder hoverDescription = new StringBuilder();

        if (TextUtils.stringSet(stateDescription)) {
            hoverDescription.append(stateDescription);
        }

        // Only a non-empty expiration date adds a message; the date is passed as the single
        // argument of the localized text.
        if (TextUtils.stringSet(expirationDate)) {
            String expiration;
            if (expired) {
                expiration = ConfluenceActionSupport.getTextStatic("approvalsworkflow.approvals.info.expired",
                    new String[]{expirationDate});

            } else {
                expiration = ConfluenceActionSupport.getTextStatic("approvalsworkflow.approvals.info.expires",
                    new String[]{expirationDate});
            }

            // Puts one space between the description and the expiry message only when both exist,
            // e.g. "Ready" plus an expires message gives "Ready " followed by that message.
            if (hoverDescription.length() > 0) {
                hoverDescription.append(" ");
            }
            hoverDescription.append(expiration);
        }

        // With no description and no expiration, the state name is used instead; if stateName is
        // also null, StringBuilder appends the text "null".
        if (hoverDescription.length() == 0) {
            hoverDescription.append(stateName);
        }

        return hoverDescription.toString();
    }

    public void setStateDescription(String stateDescription) {
        this.stateDescription = stateDescription;
    }

    public boolean isExpired() {
        return expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public boolean isHideStates() {
        return hideStates;
    }

    public void setHideStates(boolean hideStates) {
        this.hideStates = hideStates;
    }

    public List<String> getOrderedWorkflowStates() {
        return orderedWorkflowStates;
    }

    public void setOrderedWorkflowStates(List<String> orderdWorkflowStates) {
        this.orderedWorkflowStates = orderdWorkflowStates;
    }

    public boolean isDisplayProgressTracker() {
        return displayProgressTracker;
    }

    public void setDisplayProgressTracker(boolean displayProgressTracker) {
        this.displayProgressTracker = displayProgressTracker;
    }

	/**
	 * The list is returned as stored and may be null when it was never set.
	 */
	public List<com.brineren.confluence.adhoctasks.rest.model.Task> getTasks() {
		return tasks;
	}

	public void setTasks(List<com.brineren.confluence.adhoctasks.rest.model.Task> tasks) {
		this.tasks = tasks;
	}

	public boolean isChangeExpirationDate() {
		return changeExpirationDate;
	}

	public void setChangeExpirationDate(boolean changeExpirationDate) {
		this.changeExpirationDate = changeExpirationDate;
	}

	public String getExpirationDateValue() {
		return expirationDateValue;
	}

	public void setExpirationDateValue(String expirationDateValue) {
		this.expirationDateValue = expirationDateValue;
	}

	public String getPublishedStateName() {
		return publishedStateName;
	}

	public void setPublishedStateName(String publishedStateName) {
		this.publishedStateName = publishedStateName;
	}

	public String getPublishedStateDescription() {
		return publishedStateDescription;
	}

	public void setPublishedStateDescription(String publishedStateDescription) {
		this.publishedStateDescription = publishedStateDescription;
	}

	public String getStateColour() {
		return stateColour;
	}

	public void setStateColour(String stateColour) {
		this.stateColour = stateColour;
	}

	public String getPublishedStateColour() {
		return publishedStateColour;
	}

	public void setPublishedStateColour(String publishedStateColour) {
		this.publishedStateColour = publishedStateColour;
	}

}
