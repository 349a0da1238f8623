/*
 * Holds the transition targets of a workflow item as public fields that JAXB reads directly and
 * Jackson maps by name, so each field name is also its name on the wire. Six single transition
 * names and a list of selectable names are plain strings. The selectConditions list is
 * polymorphic: both the newer and the codehaus Jackson annotation sets read a "type" property to
 * choose the RestCondition subclass, while XML goes through RestConditionAdapter instead. isEmpty
 * reports whether none of the string transitions is set and is hidden from JSON so it does not
 * become a property.
 */
package com.brineren.confluence.workflow.restv2.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang3.StringUtils;

/**
 * FIELD access makes JAXB bind every non-static, non-transient field with no getter needed, so
 * adding a field here adds it to the XML form.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RestTransitions
{

    /**
     * Each string transition below counts as unset in isEmpty when it is null, empty or only
     * whitespace.
     */
    public String approved;

    public String rejected;

    public String updated;

    public String expired;

    public String submit;

    public String completed;

    /**
     * A null list and an empty list are treated alike by isEmpty.
     */
    public List<String> select;

    /**
     * In JSON each element must carry a "type" property whose value matches one of the names
     * listed below exactly, case included, for example "stateindraft" or "hasViewWorkflow". The
     * "type" property is not used for XML, which passes through the adapter instead. A new
     * condition subclass needs an entry here and in the codehaus list that follows, or one of the
     * two Jackson mappers will not resolve its name.
     */
    @XmlElement(name = "selectConditions")
    @XmlJavaTypeAdapter(RestConditionAdapter.class)
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @org.codehaus.jackson.annotate.JsonTypeInfo(use = org.codehaus.jackson.annotate.JsonTypeInfo.Id.NAME,
                    include = org.codehaus.jackson.annotate.JsonTypeInfo.As.PROPERTY, property = "type")
    @JsonSubTypes({ @JsonSubTypes.Type(value = RestCondition.PermissionCondition.class, name = "permission"),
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
                    @JsonSubTypes.Type(value = RestCondition.SpaceCondition.class, name = "space"), })
    @org.codehaus.jackson.annotate.JsonSubTypes({
        // This list mirrors the one above for the codehaus mapper, and the two must stay in step
        // so both generations read and write the same type names.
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
        @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.SpaceCondition.class, name = "space"), })
    public List<RestCondition> selectConditions;

    /**
     * Both ignore annotations stop either Jackson generation from serializing this method as a
     * boolean "empty" property.
     */
    @JsonIgnore
    @org.codehaus.jackson.annotate.JsonIgnore
    public boolean isEmpty()
    {
        // True only when all six strings are blank and select is null or empty; selectConditions
        // is not consulted, so an object holding only conditions still reports empty. Example:
        // approved = "  " with select = [] gives true, while select = ["x"] gives false.
        return StringUtils.isBlank(approved)
            && StringUtils.isBlank(rejected)
            && StringUtils.isBlank(updated)
            && StringUtils.isBlank(expired)
            && StringUtils.isBlank(submit)
            && StringUtils.isBlank(completed)
            && ((null == select) || select.isEmpty());
    }

}
