/*
 * Bundles everything the page workflow view needs for one request. This covers states, approvals
 * with their actions, involved users, templates and parameter flags, plus page status, an HTML
 * message, space context, contributors, roles and signing settings. The object is filled through
 * setters and returned whole to the client, with no logic between the fields. The parameter map is
 * public and converted by MapOfListXMLAdapter for XML, because JAXB cannot bind a map of lists
 * directly.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.workflow.model.InputField;
import com.brineren.workflow.model.PageStatus;
import com.brineren.workflow.model.PageWorkflowParameter;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "action")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class WorkflowAction
{
    private List<String> states;
    /**
     * Each entry already carries its own action list and default action, built when the Approval
     * was constructed.
     */
    private List<Approval> approvals;

    @Deprecated
    private List<InputField> inputFields;
    private List<User> involvedUsers;

    private List<Template> templates;

    private boolean showParameters;
    private boolean initParameters;
    /**
     * Set independently of params. Nothing here checks that the flag matches the map's contents.
     */
    private boolean hasParameters;
    private boolean tasksAllowed;
    private boolean adhoc;

    private PageStatus pageStatus;
    private String messageHtml;

    private boolean spaceAdmin;
    private String spaceKey;

    /**
     * False unless a caller turns it on.
     */
    private boolean requireApprovalComment = false;
    
    /**
     * Reuses the user search result shape, including its total count.
     */
    private UsersQuerySearchResults contributors;
    private List<String> roles;
    private String eSignature;
    private boolean hasSigning;

    /**
     * Public and filled directly rather than through a setter. Its XML form depends on
     * MapOfListXMLAdapter.
     */
    @XmlElement
    @XmlJavaTypeAdapter(MapOfListXMLAdapter.class)
    public Map<String,List<PageWorkflowParameter>> params;

    public WorkflowAction()
    {
        super();
    }

    public void setStates(List<String> states)
    {
        this.states = states;
    }

    public void setApprovals(List<Approval> approvals)
    {
        this.approvals = approvals;
    }

    public List<String> getStates()
    {
        return states;
    }

    public List<Approval> getApprovals()
    {
        return approvals;
    }

    public List<InputField> getInputFields() {
        return inputFields;
    }

    public void setInputFields(List<InputField> inputFields) {
        this.inputFields = inputFields;
    }

    public boolean isShowParameters() {
        return showParameters;
    }

    public void setShowParameters(boolean showParameters) {
        this.showParameters = showParameters;
    }

    public boolean isInitParameters() {
        return initParameters;
    }

    public void setInitParameters(boolean initParameters) {
        this.initParameters = initParameters;
    }

    public List<User> getInvolvedUsers() {
        return involvedUsers;
    }

    public void setInvolvedUsers(List<User> involvedUsers) {
        this.involvedUsers = involvedUsers;
    }

    public boolean isAdhoc() {
        return adhoc;
    }

    public void setAdhoc(boolean adhoc) {
        this.adhoc = adhoc;
    }

    public boolean isHasParameters() {
        return hasParameters;
    }

    public void setHasParameters(boolean hasParameters) {
        this.hasParameters = hasParameters;
    }

    public PageStatus getPageStatus() {
        return pageStatus;
    }

    public void setPageStatus(PageStatus pageStatus) {
        this.pageStatus = pageStatus;
    }

    public void setTemplates(List<Template> templates) {
        this.templates = templates;
    }

    public List<Template> getTemplates() {
        return templates;
    }

    public boolean isTasksAllowed() {
        return tasksAllowed;
    }

    public void setTasksAllowed(boolean tasksAllowed) {
        this.tasksAllowed = tasksAllowed;
    }

    public String getMessageHtml() {
        return messageHtml;
    }

    public void setMessageHtml(String messageHtml) {
        this.messageHtml = messageHtml;
    }

    public boolean isSpaceAdmin() {
        return spaceAdmin;
    }

    public void setSpaceAdmin(boolean spaceAdmin) {
        this.spaceAdmin = spaceAdmin;
    }

    public String getSpaceKey() {
        return spaceKey;
    }

    public void setSpaceKey(String spaceKey) {
        this.spaceKey = spaceKey;
    }

    public boolean isRequireApprovalComment() {
        return requireApprovalComment;
    }

    public void setRequireApprovalComment(boolean requireApprovalComment) {
        this.requireApprovalComment = requireApprovalComment;
    }

    public UsersQuerySearchResults getContributors() {
        return contributors;
    }

    public void setContributors(UsersQuerySearchResults contributors) {
        this.contributors = contributors;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    /**
     * The getter and setter spell the name with a capital E, while the field starts with a
     * lowercase e.
     */
    public String getESignature() {
        return eSignature;
    }

    public void setESignature(String eSignature) {
        this.eSignature = eSignature;
    }

    public boolean isHasSigning() {
        return hasSigning;
    }

    public void setHasSigning(boolean hasSigning) {
        this.hasSigning = hasSigning;
    }
}
