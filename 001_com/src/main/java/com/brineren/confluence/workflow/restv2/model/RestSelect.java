/*
 * Carries a list of state names together with a list of conditions, for XML through JAXB and for
 * JSON through both Jackson 2 and the older codehaus Jackson. Each condition is polymorphic. In
 * JSON, an element's "type" property names its RestCondition subclass, looked up in the paired
 * subtype tables on selectConditions. In XML, RestConditionAdapter converts each entry. A new
 * condition kind needs an entry with the same name in both JSON tables.
 */
package com.brineren.confluence.workflow.restv2.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
public class RestSelect {

    /**
     * Holds the caller's list reference itself, because the constructor stores it without copying.
     */
    public List<String> stateNames;

    /**
     * Both arguments are stored as given, so later changes to either list show through this
     * object.
     */
    public RestSelect(List<String> stateNames, List<RestCondition> selectConditions) {
        this.stateNames = stateNames;
        this.selectConditions = selectConditions;
    }

    /**
     * Under JAXB field access, the element is named selectConditions and each entry passes through
     * RestConditionAdapter. On a List field, Jackson applies the type info to the elements, so
     * each condition is written and read with a "type" property holding one of the registered
     * names. The codehaus annotation spells out As.PROPERTY, the inclusion Jackson 2 uses by
     * default, so both libraries produce the same JSON shape.
     */
    @XmlElement(name = "selectConditions")
    @XmlJavaTypeAdapter(value = RestConditionAdapter.class)
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @org.codehaus.jackson.annotate.JsonTypeInfo(use = org.codehaus.jackson.annotate.JsonTypeInfo.Id.NAME, include = org.codehaus.jackson.annotate.JsonTypeInfo.As.PROPERTY, property = "type")
    @JsonSubTypes({
        // Names are matched exactly as written. They mix all-lowercase ids such as "stateindraft"
        // with camel-case ids such as "hasViewWorkflow", so incoming JSON must use each spelling
        // exactly. Two entries map "space" to SpaceCondition, so both resolve to the same class.
        @JsonSubTypes.Type(value = RestCondition.PermissionCondition.class, name = "permission"),
        @JsonSubTypes.Type(value = RestCondition.MetadataCondition.class, name = "metadata"),
        @JsonSubTypes.Type(value = RestCondition.StateCondition.class, name = "state"),
        @JsonSubTypes.Type(value = RestCondition.StateInDraftSpaceCondition.class, name = "stateindraft"),
        @JsonSubTypes.Type(value = RestCondition.SpaceCondition.class, name = "space"),
        @JsonSubTypes.Type(value = RestCondition.PageCondition.class, name = "page"),
        @JsonSubTypes.Type(value = RestCondition.UserCondition.class, name = "user"),
        @JsonSubTypes.Type(value = RestCondition.GroupCondition.class, name = "group"),
        @JsonSubTypes.Type(value = RestCondition.AllowedAssignerUserCondition.class, name = "allowedassignusers"),
        @JsonSubTypes.Type(value = RestCondition.AllowedAssignerGroupCondition.class, name = "allowedassigngroups"),
        @JsonSubTypes.Type(value = RestCondition.ExcludeCondition.class, name = "exclude"),
        @JsonSubTypes.Type(value = RestCondition.HasApprovalCondition.class, name = "hasapproval"),
        @JsonSubTypes.Type(value = RestCondition.ApproverCondition.class, name = "approver"),
        @JsonSubTypes.Type(value = RestCondition.HasLabelCondition.class, name = "haslabel"),
        @JsonSubTypes.Type(value = RestCondition.ParentHasLabelCondition.class, name = "parenthaslabel"),
        @JsonSubTypes.Type(value = RestCondition.HasViewWorkflowPermissionCondition.class, name = "hasViewWorkflow"),
        @JsonSubTypes.Type(value = RestCondition.StateInitializedCondition.class, name = "stateInitialized"),
        @JsonSubTypes.Type(value = RestCondition.IsValueAsUserSetCondition.class, name = "usersdefined"),
        @JsonSubTypes.Type(value = RestCondition.TitleCondition.class, name = "title"),
        @JsonSubTypes.Type(value = RestCondition.IsHomePageCondition.class, name = "ishomepage"),
        @JsonSubTypes.Type(value = RestCondition.IsOrphanCondition.class, name = "isorphan"),
        @JsonSubTypes.Type(value = RestCondition.IsChildOfCondition.class, name = "ischildof"),
        @JsonSubTypes.Type(value = RestCondition.IsAssignmentCondition.class, name = "isAssignment"),
        @JsonSubTypes.Type(value = RestCondition.IsMinorChangeCondition.class, name = "isminorchange"),
        @JsonSubTypes.Type(value = RestCondition.HasPendingTasksCondition.class, name = "hasPendingTasks"),
        @JsonSubTypes.Type(value = RestCondition.SpaceCondition.class, name = "space"),})
    @org.codehaus.jackson.annotate.JsonSubTypes({
        // Mirror of the Jackson 2 table for the codehaus mapper. Names and classes must stay
        // identical to the table above, or the two libraries will accept different JSON.
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.PermissionCondition.class, name = "permission"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.MetadataCondition.class, name = "metadata"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.StateCondition.class, name = "state"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.StateInDraftSpaceCondition.class, name = "stateindraft"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.SpaceCondition.class, name = "space"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.PageCondition.class, name = "page"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.UserCondition.class, name = "user"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.GroupCondition.class, name = "group"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.AllowedAssignerUserCondition.class, name = "allowedassignusers"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.AllowedAssignerGroupCondition.class, name = "allowedassigngroups"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.ExcludeCondition.class, name = "exclude"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.HasApprovalCondition.class, name = "hasapproval"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.ApproverCondition.class, name = "approver"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.HasLabelCondition.class, name = "haslabel"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.ParentHasLabelCondition.class, name = "parenthaslabel"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.HasViewWorkflowPermissionCondition.class, name = "hasViewWorkflow"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.StateInitializedCondition.class, name = "stateInitialized"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.IsValueAsUserSetCondition.class, name = "usersdefined"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.TitleCondition.class, name = "title"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.IsHomePageCondition.class, name = "ishomepage"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.IsOrphanCondition.class, name = "isorphan"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.IsChildOfCondition.class, name = "ischildof"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.IsAssignmentCondition.class, name = "isAssignment"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.IsMinorChangeCondition.class, name = "isminorchange"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.HasPendingTasksCondition.class, name = "hasPendingTasks"),
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.SpaceCondition.class, name = "space"),})
    public List<RestCondition> selectConditions;

    /**
     * JAXB and Jackson use this constructor to create the object before filling its public fields.
     */
    public RestSelect() {
    }
}
