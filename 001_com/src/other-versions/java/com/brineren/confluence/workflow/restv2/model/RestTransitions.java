/*
 * Carries a workflow's transition settings as a REST payload for JAXB and Jackson 1.x binding.
 * There are six String fields named for outcomes, a plain list of strings and a list of
 * polymorphic conditions. The class holds no logic. Jackson resolves each condition's concrete
 * RestCondition subclass from a type name written inside the JSON object.
 */
package com.brineren.confluence.workflow.restv2.model;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.codehaus.jackson.annotate.JsonSubTypes;
import org.codehaus.jackson.annotate.JsonTypeInfo;

/**
 * FIELD access makes JAXB bind the public fields directly; the class has no getters or setters
 * that property access could use.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RestTransitions
{
    /**
     * Each of these six String fields maps to a JSON property of the same name, and an absent
     * property leaves the field null.
     */
    public String approved;
    public String rejected;
    public String updated;
    public String expired;
    public String submit;
    public String completed;

    /**
     * Unlike selectConditions, this list carries no type information, so its elements stay plain
     * strings.
     */
    public List<String> select;
    /**
     * Id.NAME with As.PROPERTY puts a "type" property inside each condition object, and its value
     * picks the subclass. For example, {"type":"haslabel"} deserializes into HasLabelCondition,
     * and serializing that object writes "haslabel" back.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
    @JsonSubTypes({
            // The names are matched exactly, including case, as in "hasViewWorkflow". A name not
            // listed here cannot be resolved to a subclass.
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
            @JsonSubTypes.Type(value = RestCondition.SpaceCondition.class, name = "space")
    } )
    public List<RestCondition> selectConditions;
}
