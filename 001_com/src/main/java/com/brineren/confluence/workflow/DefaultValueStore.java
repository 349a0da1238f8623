/*
 * Collects named workflow attributes for one Confluence page into a string map and resolves value
 * references against them. Each constructor fills the map from the page, the current user and the
 * latest page state, and, when an event is given, from the event's type-specific data. Later
 * writes overwrite earlier keys. getValue checks the map first, then attachment attributes for
 * attachment events, then approval attributes ("name>attribute") or parameters of the current
 * page, and finally supplier values or parameters on another page written as "space:title:name".
 * Approval lookups combine the approval accessor, the state history and the activity services, and
 * pick between old and new records using an upgrade check and a dark feature flag. pageWorkflows
 * is only present after setPageWorkflows; without it, workflow admin users are not recognised and
 * the last-approval lookup skips its current-state check.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.event.events.label.LabelEvent;
import com.atlassian.confluence.event.events.label.LabelRemoveEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.service.ApprovalActivityService;
import com.brineren.confluence.documentActivity.service.StateActivityService;
import com.brineren.confluence.documentActivity.service.mapper.ApprovalCheckMapper;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events.PdfExportErrorEvent;
import com.brineren.confluence.pdfexport.k15t.scrollpdfexporter.events.PdfExportSuccessEvent;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.event.StateEvent;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.PageStateTimer;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.events.ApprovalAssignedEvent;
import com.brineren.confluence.workflow.events.InternalApprovalEvent;
import com.brineren.confluence.workflow.events.WorkflowAttachmentEvent;
import com.brineren.confluence.workflow.events.WorkflowCustomEvent;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.workflow.event.AssignmentEvent;
import com.brineren.workflow.event.TaskEvent;
import com.brineren.workflow.model.SignatureType;
import com.brineren.workflow.model.Task;
import com.opensymphony.xwork2.ActionContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.struts2.dispatcher.Parameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation.
 */
public class DefaultValueStore implements ValueStore {
    private final static Logger log = LoggerFactory.getLogger(DefaultValueStore.class);
    /**
     * Null for the page-only and map-only constructors; getValue reads attachment attributes only
     * when this holds a WorkflowAttachmentEvent.
     */
    private ConfluenceEvent event;
    private final AbstractPage page;
    /* <attribute,value> */
    private Map<String,String> workflowAttributes = new HashMap<String,String>();
    /**
     * Filled by resetPageState in every constructor; setPageState also copies its state name and
     * last assignee into the attribute map.
     */
    private PageState pageState;
    /**
     * No constructor sets this; it stays null until setPageWorkflows is called.
     */
    private PageWorkflows pageWorkflows;
    /**
     * Built from the user accessor and used by getLastApprovalInstance to turn an activity record
     * into an ApprovalCheck.
     */
    private ApprovalCheckMapper approvalCheckMapper;

    /**
     * Constructor without any event.
     */
    public DefaultValueStore(AbstractPage page){
        // The page must be assigned before setPageAttributes and resetPageState, because both read
        // it.
        this.page = page;
        setPageAttributes();
        resetPageState();
        approvalCheckMapper = new ApprovalCheckMapper(getUserAccessor());
    }

    /**
     * Constructor with an event to extract attributes from.
     */
    public DefaultValueStore(ConfluenceEvent event, AbstractPage page){
        // Runs the page constructor first, so the page and state attributes exist before the event
        // data overwrites keys they share, such as "state", "assignee", "date" and "datetime".
        this(page);
        this.event = event;
        setEventProperties(event);
        // Rejects a null page with a message that names the event.
        if (this.page == null) throw new RuntimeException("Event " + event + " is not based on a Page CEO");
        approvalCheckMapper = new ApprovalCheckMapper(getUserAccessor());
    }

    /**
     * Constructor taking workflow attributes from the map.
     * @param refresh if we should enrich attributes with new values (page title can have change since last time attributes stored in the session).
     */
    public DefaultValueStore(AbstractPage page, Map<String,String> attributes, boolean refresh){
        // The store keeps its own map, but a refreshed title is also written into the caller's map
        // at the put below.
        this.workflowAttributes = new HashMap<String,String>();
        // A refresh only fills a blank "pagetitle" from the page found by "pageid". For example,
        // {"pageid":"123","pagetitle":""} gets the title of page 123. A non-numeric id makes
        // Long.parseLong throw NumberFormatException.
        if(!attributes.isEmpty() && refresh){
            String pageTitle = attributes.get("pagetitle");
            String pageId = attributes.get("pageid");
            if(StringUtils.isBlank(pageTitle) && !StringUtils.isBlank(pageId)){
                AbstractPage page1 = getPageManager().getAbstractPage(Long.parseLong(pageId));
                if(null != page1){
                    attributes.put("pagetitle", page1.getTitle());
                }
            }
        }
        // This constructor does not call setPageAttributes, so the map holds only the given
        // attributes plus the state entries added next.
        this.workflowAttributes.putAll(attributes);
        this.page = page;
        // Runs after putAll, so "state" and "assignee" from the latest page state replace any
        // values the given map carried under those keys.
        resetPageState();
        approvalCheckMapper = new ApprovalCheckMapper(getUserAccessor());
    }

    /**
     * Constructor taking some initial values, in addition to what is retrieved from the provided event.
     */
    public DefaultValueStore(AbstractPage page, ConfluenceEvent event, Map attributes){
        // Passes refresh as false, so the given map is copied as it is without a title lookup.
        this(page, attributes, false);
        this.event = event;
        // Event data is applied after the given attributes and wins on any shared key.
        setEventProperties(event);
        if (this.page == null) throw new RuntimeException("Event " + event + " is not based on a Page CEO");
        approvalCheckMapper = new ApprovalCheckMapper(getUserAccessor());
    }

    /**
     * check if the given user has permission to administer workflow on this page.
     * User has permission to administer workflow if:
     * - user is Confluence global Admin or
     * - user is Admin of the page's space or
     * - user is in the workflow admin users of the page workflows
     */
    @Override
    public boolean canAdminWorkflow(ConfluenceUser user){
        // The checks short-circuit in order: global admin, then space admin, then membership in
        // the workflow admin users. Only the last one tests the user for null, and it also needs
        // pageWorkflows to be set.
        return getPermissionManager().hasPermission(user,Permission.ADMINISTER,PermissionManager.TARGET_APPLICATION)
                || getPermissionManager().hasPermission(user,Permission.ADMINISTER,getPage().getSpace())
                || (user != null && getPageWorkflows() != null && getPageWorkflows().getWorkflowAdminUsers().contains(user.getName()));
    }

    private void setEventProperties(ConfluenceEvent event) {
        // "date" and "datetime" start as the current time; an AssignmentEvent later replaces both
        // with the assignment's own date.
        Date eventDate = new Date();
        workflowAttributes.put("date", TimerUtils.parseDateWithConfluenceDateFormat(eventDate));
        workflowAttributes.put("datetime",TimerUtils.parseDateWithConfluenceDateTimeFormat(eventDate));
        // Only one branch of this else-if chain applies. The independent if blocks below can all
        // apply to one event, and later blocks overwrite shared keys such as "comment", "duedate"
        // and "errormessage".
        if (event instanceof LabelAddEvent) {
            LabelEvent le = (LabelEvent) event;
            workflowAttributes.put("label", le.getLabel().getName());
            workflowAttributes.put("addedlabel", le.getLabel().getName());
        } else if (event instanceof LabelRemoveEvent) {
            LabelEvent le = (LabelEvent) event;
            workflowAttributes.put("label", le.getLabel().getName());
            workflowAttributes.put("removedlabel", le.getLabel().getName());
        } else if (event instanceof InternalApprovalEvent) {
            setApprovalAttributes(((InternalApprovalEvent)event).getApprovalCheck());
        } else if (event instanceof WorkflowCustomEvent) {
            WorkflowCustomEvent dce = (WorkflowCustomEvent) event;
            workflowAttributes.put("errormessage", dce.getMessage());
        }

        if (event instanceof StateEvent) {
            PageState state = ((StateEvent) event).getState();
            workflowAttributes.put("state", state.getState());
            // The timer is looked up by the name "Due date"; "expirydate" and "duedate" get the
            // same formatted date.
            PageStateTimer dueDate = state.getTimer("Due date");
            if (dueDate != null){
                workflowAttributes.put("expirydate", TimerUtils.parseDateWithConfluenceDateFormat(dueDate.getDueDate()));
                workflowAttributes.put("duedate", TimerUtils.parseDateWithConfluenceDateFormat(dueDate.getDueDate()));
            }
            if (state.getComment() != null) {
                workflowAttributes.put("comment", state.getComment());
            }

        }

        // When a task has both a current assignment and a last completion, the completion's
        // comment replaces the assignment's "taskcomment".
        if (event instanceof TaskEvent) {
            TaskEvent te = (TaskEvent) event;
            Task task = te.getTask();
            workflowAttributes.put("task", task.getName());
            workflowAttributes.put("taskname", task.getName());
            workflowAttributes.put("taskcreator", task.getPerformer());
            if (task.getCurrentAssignment() != null) {
                workflowAttributes.put("taskassignee", task.getCurrentAssignment().getAssignee());
                workflowAttributes.put("taskassigner", task.getCurrentAssignment().getPerformer());
                workflowAttributes.put("taskcomment", task.getCurrentAssignment().getComment());
            }
            if (task.getLastCompletion() != null) {
                // the task can also be already completed
                workflowAttributes.put("taskcompleter", task.getLastCompletion().getPerformer());
                workflowAttributes.put("taskcomment", task.getLastCompletion().getComment());
            }
            // A task due date overwrites any "duedate" taken from a state timer when one event is
            // both kinds.
            if (task.getDueDate() != null)
                workflowAttributes.put("duedate", TimerUtils.parseDateWithConfluenceDateFormat(task.getDueDate()));
        }
        if (event instanceof AssignmentEvent) {
            AssignmentEvent e = (AssignmentEvent) event;
            // "assignee" and "assignees" are stored even when there is no assignment. The stored
            // null counts as absent in getValue, which then falls through to the other lookups.
            String assigneesString = null;
            if (e.getAssignment() != null) assigneesString = e.getAssignment().getAssignee();
            workflowAttributes.put("assignee", assigneesString);
            workflowAttributes.put("assignees", assigneesString);
            if (e.getAssignment() != null) {
                workflowAttributes.put("comment", e.getAssignment().getComment());
                workflowAttributes.put("datetime", TimerUtils.parseDateWithConfluenceDateTimeFormat(e.getAssignment().getDate()));
                workflowAttributes.put("date",TimerUtils.parseDateWithConfluenceDateFormat(e.getAssignment().getDate()));
            }
        }
        if (event instanceof ApprovalAssignedEvent) {
            ApprovalAssignedEvent e = (ApprovalAssignedEvent) event;
            workflowAttributes.put("comment",e.getComment());
        }
        if(event instanceof PdfExportSuccessEvent){
            // The download URL is built from the global base URL.
            workflowAttributes.put("attachmentURL", ((PdfExportSuccessEvent) event).getDownloadUrl(getGlobalSettingsManager().getGlobalSettings().getBaseUrl()));
        }
        if(event instanceof PdfExportErrorEvent){
            workflowAttributes.put("errormessage", ((PdfExportErrorEvent) event).getErrorMessage());
        }

    }

    private void setApprovalAttributes(ApprovalCheck approval){
        // With no last approver, only the approval name and the required approvers are stored.
        Approver approver = approval.getLastApprover();
        workflowAttributes.put("approval", approval.getName());
        workflowAttributes.put("approvalname", approval.getName());
        if(approver!=null){
            workflowAttributes.put("approvalcomment", approver.getCommentNotNull());
            workflowAttributes.put("approvaluser", approver.getUser());
            workflowAttributes.put("approvaldate", TimerUtils.parseDateWithConfluenceDateFormat(approver.getDate()));
            SignatureType signature = approver.getSignatureType();
            if(signature!=null){
                // The signature is stored as its numeric id in string form.
                workflowAttributes.put("signature", String.valueOf(signature.getId()));
            }
        }
        // Required approvers are joined with ", ", so [u1, u2] becomes "u1, u2". The same string
        // goes under three alias keys.
        String assignedApprovers = StringUtils.join(approval.getRequiredApprovers(), ", ");
        workflowAttributes.put("selectedapprover", assignedApprovers);
        workflowAttributes.put("selectedapprovers", assignedApprovers);
        workflowAttributes.put("approvalassignees", assignedApprovers);
    }


    private void setPageStateAttributes() {
        // With no state, the method returns early and leaves any existing "state" and "assignee"
        // entries untouched.
        if (pageState == null) {
            return;
        }
        workflowAttributes.put("state", pageState.getState());
        Assignment assignment = pageState.getLastAssignment();
        if(assignment != null){
            workflowAttributes.put("assignee", assignment.getAssignee());
        }
    }

    private void setPageAttributes() {
        // Name and full name become empty strings when no user is authenticated, for example in
        // background processing.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        String username = user != null ? user.getName() : "";
        String userfullname = user != null ? user.getFullName() : "";
        workflowAttributes.put("version", String.valueOf(page.getVersion()));
        // "author" and "creator" are aliases and hold null when the page has no creator.
        workflowAttributes.put("author", page.getCreator() != null ? page.getCreator().getName() : null);
        workflowAttributes.put("creator", page.getCreator() != null ? page.getCreator().getName() : null);
        workflowAttributes.put("user", username);
        workflowAttributes.put("userfullname", userfullname);
        workflowAttributes.put("pageid", page.getIdAsString());
        workflowAttributes.put("pagetitle", page.getTitle());

        String wikiLinkSafeTitle = "";
        if (StringUtils.isNotBlank(page.getTitle())) {
            // Makes the title usable as wiki link text: "|" becomes a look-alike character and
            // brackets are backslash-escaped. For example, "A|B [x]" becomes "A❘B \[x\]".
            wikiLinkSafeTitle = page.getTitle().replace("|", "❘").replace("[", "\\[").replace("]", "\\]");
        }
        // "page" links to the page's own URL path, while "pagelatest" links to the draft view of
        // the same page id.
        workflowAttributes.put("page","[" +wikiLinkSafeTitle + "|"+getGlobalSettingsManager().getGlobalSettings().getBaseUrl()+page.getUrlPath() + "]");
        workflowAttributes.put("pagelatest","[" + wikiLinkSafeTitle + "|"+getGlobalSettingsManager().getGlobalSettings().getBaseUrl()+"/pages/viewpage.action?draft=true&pageId=" + page.getIdAsString() + "]");
        // The link label is localised text and the target is relative, not prefixed with the base
        // URL.
        workflowAttributes.put("pageactivity","[" +ComalaI18nBean.getComalaI18nBean().getText("approvalsworkflow.page-activity.name")
                +"|///pages/viewpageactivity.action?pageId=" + page.getIdAsString() + "]");
        // A failed workflow lookup is logged and only leaves out "pageworkflowname"; construction
        // still completes.
        try {
            Workflow pageWorkflow = getAdhocWorkflowManager()
                    .getPageWorkflow(page);
            if (pageWorkflow != null)
                workflowAttributes.put("pageworkflowname", pageWorkflow.getName());
        } catch (WorkflowException e) {
            log.error("Error getting page workflow information from page: " + page, e);
        }
    }

    @Override
    public AbstractPage getPage() {
        return page;
    }

    @Override
    public PageState getPageState() {
        return this.pageState;
    }

    @Override
    public void resetPageState() {
        // The latest state comes from the state accessor; a null result leaves the attribute map
        // as it was.
        setPageState(getStateAccessor().getLatestState(page));
    }

    @Override
    public void setPageState(PageState pageState) {
        this.pageState = pageState;
        // Setting the field without this call would leave "state" and "assignee" in the map out of
        // step with the new state.
        setPageStateAttributes();
    }

    @Override
    public ConfluenceEvent getEvent() {
        return this.event;
    }

    @Override
    public AbstractPage getPageByVersion(int version) {
        // Returns null when there is no page, without calling the page manager.
        if (page == null) {
            return null;
        }
        return getPageManager().getPageByVersion(page, version);
    }


    @Override
    public String getValue(String valueReference) throws WorkflowException {
        // Strings that are not value references pass through unchanged, so literal text can be
        // given where a reference is allowed.
        if (!com.brineren.confluence.workflow.model.ValueReference.isValueReference(valueReference)) {
            return valueReference;
        }

        // remove value reference modifier before stripping the '$' or '@' markers
        ValueReferenceModifier valueReferenceModifier = ValueReferenceModifier.extractValueReferenceModifier(valueReference);
        valueReference = ValueReferenceModifier.removeValueReferenceModifier(valueReference, valueReferenceModifier);

        valueReference = parseValueReferenceIntoName(valueReference);

        // The attribute map wins over every other source, so a key set through setProperty hides
        // an approval or page parameter of the same name.
        String value = workflowAttributes.get(valueReference);
        if (value != null) {
            // modify if necessary
            return valueReferenceModifier != null ? valueReferenceModifier.modify(value) : value;

        }
        // A null result here, such as an unknown attachment attribute, falls through to the
        // lookups below instead of being returned.
        if (event instanceof WorkflowAttachmentEvent){
             value = getAttachmentReference(valueReference);
            if(value != null)
                return value;
        }
        int pos = valueReference.indexOf(":");
        // A name without ":" resolves as an approval attribute ("name>attribute") or as a
        // parameter of the current page.
        if (pos < 0) { // not found
            value = getApprovalReferenceValue(valueReference);
            // modify if necessary
            return valueReferenceModifier != null ? valueReferenceModifier.modify(value) : value;
        }

        // supplier value, label or custom metadata
        String supplierValue = getWorkflowParameterManager().getSupplierValueAsString(page, valueReference);
        if (supplierValue != null) {
            return valueReferenceModifier != null ? valueReferenceModifier.modify(supplierValue) : supplierValue;
        }

        String space;
        String pageTitle;
        String name;

        // The search starts after the first colon. With no second colon, indexOf returns -1, which
        // is below pos, so "Title:name" reads from the current space. "DOC:Title:name" reads
        // parameter "name" from page "Title" in space DOC.
        int pos2 = valueReference.indexOf((int) ':', pos + 1);
        if (pos2 < pos) {
            //No page specified - use the current
            space = getPage().getSpaceKey();
            pageTitle = valueReference.substring(0, pos);
            name = valueReference.substring(pos + 1);
        } else {
            space = valueReference.substring(0, pos);
            pageTitle = valueReference.substring(pos + 1, pos2);
            name = valueReference.substring(pos2 + 1);
        }

        AbstractPage valuePage = getPageManager().getPage(space, pageTitle);

        // A missing page gives an empty string, and the modifier is not applied.
        if (valuePage == null) return "";

        // getParameterValue reads the latest version of the referenced page.
        value = getParameterValue(valuePage, name);
        return valueReferenceModifier != null ? valueReferenceModifier.modify(value) : value;
    }

    /**
     * Parse name reference into a valid XWork and Velocity expression/embeddable string. Currently handles the cases:
     * <ul>
     *     <li>@ModifierPart@</li>
     *     <li>$ModifierPart</li>
     * </ul>
     */
    public static String parseValueReferenceIntoName(String valueReference) {
        // Strips the first character and, for the "@" form, the last one as well, so "@status@"
        // gives "status" and "$status" gives "status". The leading marker itself is not checked.
        if (valueReference.endsWith("@")) {
            // ValueReferences using this form will be in one of the following formats:
            // @'ValueReference'@
            // @'ValueReference'?'Modifier'@
            // where ValueReference and Modifier are the name of the Value Reference and Modifier respectively.
            //
            // Similar for the '$' version below
            return valueReference.substring(1, valueReference.length() - 1);
        } else {
            return valueReference.substring(1);
        }

    }

    private String getApprovalReferenceValue(String valueReference) throws WorkflowException {
        // Without ">", the whole name is read as a parameter of the current page.
        int pos = valueReference.indexOf(">");
        if (pos < 0) {
            // no approval attribute, resolve as a page parameter
            return getParameterValue(getPage(), valueReference);
        }
        // "Review>approvers" splits into two parts. "a>b>c" splits into three and "Review>" into
        // one, because split drops trailing empty strings; both of those throw.
        String[] references = valueReference.split(">");
        if (references.length != 2)
            throw new WorkflowUserException("Invalid approval reference " + valueReference);
        String approvalName = references[0].trim();
        String attribute = references[1].trim();

        // Attribute names are matched exactly, with several aliases per value. An unknown
        // attribute is logged and gives an empty string.
        switch(attribute){
            case "approvalcomment":
            case "comment":
                return  getApprovalComment(approvalName);
            case "approvaldate":
                return getApprovalDate(approvalName);
            case "selectedapprovers":
            case "selectedapprover":
            case "approvalassignees":
            case "selected":
                return getRequiredApprovers(approvalName);
            case "approvers":
            case "approvaluser":
            case "approver":
            case "user":
                return getApproversNames(approvalName);
            case "rejectors":
            case "rejector":
                return getRejectorsNames(approvalName);
            case "pendingusers":
                return getPendingUsers(approvalName);
            default:
                log.warn("invalid reference " + valueReference+": invalid attribute");
                return "";
        }
    }

    private String getAttachmentReference(String valueReference) {
        // A plain name such as "size" is read directly. A ">" reference is used only when its
        // prefix is "attachment" in any case; otherwise null lets getValue go on to the approval
        // lookup.
        String attribute = valueReference;
        if(valueReference.contains(">")){
            String[] references = valueReference.split(">");
            if(!(references.length == 2 && references[0].trim().equalsIgnoreCase("attachment")))
                return null;
            attribute = references[1].trim();
        }
        Attachment attachment = ((WorkflowAttachmentEvent)event).getAttachment();
        // Attribute names are compared ignoring case, so "FileName" and "filename" both give the
        // file name.
        if ("name".equalsIgnoreCase(attribute) || "filename".equalsIgnoreCase(attribute)) {
            return attachment.getFileName();
        }
        else if ("comment".equalsIgnoreCase(attribute)) {
            return attachment.getVersionComment();
        }
        else if ("type".equalsIgnoreCase(attribute)) {
            return attachment.getType();
        }
        else if ("size".equalsIgnoreCase(attribute)) {
            // The file size is returned as a decimal string.
            return Long.toString(attachment.getFileSize());
        }
        // Unknown attributes are logged and return null, which getValue treats as "not an
        // attachment value".
        log.warn("invalid attachment attribute name " + attribute);
        return null;
    }

    @Override
    public String getParameterValue(final AbstractPage page, final String valueName) {
        // Always reads the latest version, whatever version of the page was passed in.
        final AbstractPage latestVersion = page.getLatestVersion();
        return getWorkflowParameterManager().getParameterValue(latestVersion, valueName);
    }

    @Override
    public void setMetadataValue(AbstractPage page, String valueName, String value){
        // Wraps the value in a hidden metadata macro named valueName and renders it in the page's
        // context; the rendered XHTML is not kept.
        String wiki = "{metadata:" + valueName + "|hidden=true}" + value + "{metadata}";
        getWikiStyleRenderer().convertWikiToXHtml(page.toPageContext(), wiki);
    }

    @Override
    public String replaceReferences(String message) {
        try {
            // If rendering fails, the error is logged and the original message is returned
            // unchanged, so callers always get a string.
            return new WorkflowRenderer().render(message, this);
        } catch (WorkflowException e) {
            log.error("error replacing references "+e.getMessage());
            return message;
        }
    }

    @Override
    public Set<String> getInvolvedUsersNames() {
         // The set holds at most two names and collapses to one when the creator is also the last
         // modifier. A missing creator or modifier adds null.
         HashSet<String> users = new HashSet<String>();
        users.add(page.getCreator() !=null?page.getCreator().getName():null);
        users.add(page.getLastModifier() !=null?page.getLastModifier().getName():null);

            return users;
    }

    @Override
    public void setProperty(String propertyName, String value) {
        // Adds or overwrites the key, and getValue sees it before any other source.
        workflowAttributes.put(propertyName,value);
    }

    @Override
    public void setErrorMessage(String errorMessage) {
        setProperty("errormessage",errorMessage);
    }


    @Override
    public void putProperties(Map properties) {
        // Raw map, so non-string entries are not checked at compile time.
        workflowAttributes.putAll(properties);
    }

    @Override
    public Map getPropertiesMap() {
        // Returns the live map; changes made by the caller are seen by later getValue calls.
        return workflowAttributes;
    }

    @Override
    public PageWorkflows getPageWorkflows() {
        return pageWorkflows;
    }

    @Override
    public void setPageWorkflows(PageWorkflows pageWorkflows) {
        this.pageWorkflows = pageWorkflows;
    }

    /**
     * Components are looked up on every call and not cached in fields.
     */
    private static WikiStyleRenderer getWikiStyleRenderer() {
        return ComponentLocator.getComponent(WikiStyleRenderer.class);
    }

    private static PageManager getPageManager() {
        return ComponentLocator.getComponent(PageManager.class);
    }

    private static StateAccessor getStateAccessor() {
        return PluginContainerManager.getComponent(StateAccessor.class);
    }

    private static UserAccessor getUserAccessor() {
        return PluginContainerManager.getComponent(UserAccessor.class);
    }

    private static ApprovalAccessor getApprovalAccessor() {
        return PluginContainerManager.getComponent(ApprovalAccessor.class);
    }

    private InternalWorkflowParameterManager getWorkflowParameterManager(){
        return PluginContainerManager.getComponent(InternalWorkflowParameterManager.class);
    }

    private StateActivityService getStateActivityService() {
        return PluginContainerManager.getComponent(StateActivityService.class);
    }

    private ApprovalActivityService getApprovalActivityService() {
        return PluginContainerManager.getComponent(ApprovalActivityService.class);
    }

    private DocumentActivityUpgradeService getDocumentActivityUpgradeService() {
        return PluginContainerManager.getComponent(DocumentActivityUpgradeService.class);
    }

    private DarkFeatureManager getDarkFeatureManager() {
        return PluginContainerManager.getComponent(DarkFeatureManager.class);
    }

    @Override
    public boolean isAdminOverride() {
        // Gives false when there is no action context or request parameters. Otherwise it gives
        // true only when the "admin" parameter equals "true" exactly and the current user passes
        // canAdminWorkflow.
        if(ActionContext.getContext() == null || ActionContext.getContext().getContextMap() == null){
            return false;
        } else{
            Map<String,Parameter> contextParams = ActionContext.getContext().getParameters();
            if(contextParams == null) return false;
            Parameter adminParam = contextParams.get("admin");

            if(adminParam != null && adminParam.getValue() != null){
                // The comparison is case-sensitive, so "TRUE" or "1" does not count as an
                // override.
                if(!"true".equals(adminParam.getValue())) {
                    return false;
                } else {
                    ConfluenceUser user = AuthenticatedUserThreadLocal.get();
                    return canAdminWorkflow(user);
                }
            } else {
                return false;
            }
        }
    }

    public static PermissionManager getPermissionManager() {
        return ComponentLocator.getComponent(PermissionManager.class);
    }

    public static GlobalSettingsManager getGlobalSettingsManager() {
        return ComponentLocator.getComponent(GlobalSettingsManager.class);
    }

    public AdhocWorkflowManager getAdhocWorkflowManager() {
        return PluginContainerManager.getComponent(AdhocWorkflowManager.class);
    }

    /**
     * Renders the required approvers of the resolved approval check with MiscUtils.listToString;
     * an unknown approval gives an empty string.
     */
    private String getRequiredApprovers(final String approvalName) {
        final ApprovalCheck approvalCheck = getApprovalCheck(approvalName);
        if(approvalCheck == null) { //This should not happen
            log.info("Approval check does not exist");
            return "";
        }
        return MiscUtils.listToString(approvalCheck.getRequiredApprovers());
    }

    private String getApproversNames(final String approvalName) {
        final ApprovalCheck approvalCheck = getApprovalCheck(approvalName);
        if(approvalCheck == null) { //This should not happen
            log.info("Approval check does not exist");
            return "";
        }
        return getApprovalAccessor().getApproversNames(approvalCheck);
    }

    private String getRejectorsNames(final String approvalName) {
        final ApprovalCheck approvalCheck = getApprovalCheck(approvalName);
        if(approvalCheck == null) { //This should not happen
            log.info("Approval check does not exist");
            return "";
        }
        return getApprovalAccessor().getRejectorsNames(approvalCheck);
    }

    private String getPendingUsers(final String approvalName) {
        // Unlike getApprovalCheck, this only looks at the latest check in the current state and
        // has no fallback to older checks.
        ApprovalCheck approvalCheck = getApprovalAccessor().getLatestApprovalCheckInCurrentState(page, approvalName);
        String stateName = null;

        if (approvalCheck == null) {
            log.error("Approval check does not exist for current state, pending users value reference cannot be resolved");
            return "";
        }
        // Picks where the state name comes from. Activity records are used only when the page has
        // been upgraded and the flag is reported disabled; an unknown flag state counts as enabled
        // through orElse(true), which selects the state accessor path.
        if (getDocumentActivityUpgradeService().hasAlreadyBeenUpgraded(page)
                && !getDarkFeatureManager().isEnabledForAllUsers("brineren.workflows.oracledb.oldactivity.enabled")
                    .orElse(true)) {
            BaseActivityRecord state =  getStateActivityService()
                    .getByState(page.getId(), (long) approvalCheck.getStateId())
                    .stream()
                    .findFirst()
                    .orElse(null);

            // The activity path gives an empty string when no record exists, while the accessor
            // path leaves null.
            stateName = state != null ? state.getStateName() : "";
        } else {
            PageState state = getStateAccessor().getState(page, approvalCheck.getStateId());
            if (state != null)
                stateName = state.getState();
        }


        // A check whose state id differs from the current state's id but whose state name matches
        // belongs to an earlier visit to the same state. For example, if the page entered "Review"
        // as id 10, left, and re-entered as id 12, a check with id 10 is dropped.
        if (approvalCheck.getStateId() != pageState.getId()
                && stateName != null
                && stateName.equals(pageState.getState())) {
            // here the method is not looking the latest approval (current state)
            // but instead it's looking the latest in current state (the one in the parameters who was updated
            // early added)
             approvalCheck = null;
        }

        if (approvalCheck == null) { //This may happen on simple workflows
            log.info("Approval check does not exist");
            return "";
        }
        // Pending approvers are turned into one string with MiscUtils.listToString.
        return MiscUtils.listToString(approvalCheck.getPendingApproversArray(false));
    }

    private String getApprovalComment(final String approvalName) {
        final ApprovalCheck approvalCheck = getApprovalCheck(approvalName);
        if(approvalCheck == null) { //This should not happen
            log.info("Approval check does not exist");
            return "";
        }
        if(approvalCheck.getLastApprover() != null){
            return approvalCheck.getLastApprover().getCommentNotNull();
        }
        return "";
    }

    private String getApprovalDate(final String approvalName) {
        final ApprovalCheck approvalCheck = getApprovalCheck(approvalName);
        if(approvalCheck == null) { //This should not happen
            log.info("Approval check does not exist");
            return "";
        }
        if(approvalCheck.getLastApprover() != null){
            return TimerUtils.parseDateWithConfluenceDateFormat(approvalCheck.getLastApprover().getDate());
        }
        return "";
    }

    private ApprovalCheck getApprovalCheck(String approvalName) {
        // Tries the latest check in the current state first; the fallbacks below run only when
        // that gives null.
        ApprovalCheck approvalCheck = getApprovalAccessor().getLatestApprovalCheckInCurrentState(page, approvalName);
        String stateName = null;

        if (approvalCheck == null) {
            if (getDocumentActivityUpgradeService().hasAlreadyBeenUpgraded(page)
                    && !getDarkFeatureManager()
                        .isEnabledForAllUsers("brineren.workflows.oracledb.oldactivity.enabled").orElse(true)) {
                // Upgraded pages with the flag reported disabled take the last fully approved or
                // rejected instance from the activity services.
                approvalCheck = getLastApprovalInstance(page.getId(), approvalName);

                if (approvalCheck != null) {
                    BaseActivityRecord state =  getStateActivityService()
                            .getByState(page.getId(), (long) approvalCheck.getStateId())
                            .stream()
                            .findFirst()
                            .orElse(null);
                    stateName = state != null ? state.getStateName() : "";
                }
            } else  {
                // Otherwise the approval accessor's latest check for this name is used, and the
                // state name is read from the state accessor.
                approvalCheck = getApprovalAccessor().getLatestApprovalCheck(page,null,approvalName,0);
                if (approvalCheck != null) {
                    PageState state = getStateAccessor().getState(page, approvalCheck.getStateId());
                    if (state != null)
                        stateName = state.getState();
                }
            }
        }

        // Same rule as in getPendingUsers: a check from an earlier visit to a state with the
        // current name is dropped. A check found by the first lookup keeps stateName null and is
        // never dropped here.
        if (approvalCheck != null
                && approvalCheck.getStateId() != pageState.getId()
                && stateName != null
                && stateName.equals(pageState.getState())) {
                    // here the method is not looking the latest approval (current state)
                    // but instead it's looking the latest in current state (the one in the parameters who was updated
                    // early added)
                    approvalCheck = null;
        }

        return approvalCheck;
    }

    private ApprovalCheck getLastApprovalInstance(Long contentId, String approvalName) {
        // These locals have the same names as the fields and hold the current state and workflows.
        PageState pageState = getPageState();
        PageWorkflows pageWorkflows = getPageWorkflows();

        if (pageWorkflows == null) {
            // This shoud not happen
            log.error("pageWorkflows object is null. Unable to retrieve the state");
        }
        // If the current state defines an approval with this name, null is returned so that a past
        // result is not reported while the current approval is still open.
        if (pageState != null && pageWorkflows != null) {
            State state = pageWorkflows.getStatesContainer().getState(pageState.getName());

            if (state != null) {
                if (state.getApprovals().stream().anyMatch(a -> approvalName.equals(a.getName()))) {
                    // If we are in a state with a approval with the same name as the previous one
                    // we return null since the current one isn't fully approved/rejected or the
                    // approver doesn't have permissions to see it.
                    return null;
                }
            }
        }
        // Takes the newer of the latest fully approved and the latest fully rejected activity,
        // ordered by moment with the largest first. A missing one is filtered out, and when both
        // are missing the mapper receives null.
        List<Activity> result = new ArrayList<>();
        result.add(getApprovalActivityService().getLatestFullyApproved(contentId, approvalName));
        result.add(getApprovalActivityService().getLatestFullyRejected(contentId, approvalName));

        Activity latestApproval = result.stream()
                .filter(Objects::nonNull)
                .sorted((a1, a2) -> Long.compare(a2.getMoment(), a1.getMoment()))
                .findFirst().orElse(null);

        return approvalCheckMapper.toApprovalCheck(latestApproval);
    }
}
