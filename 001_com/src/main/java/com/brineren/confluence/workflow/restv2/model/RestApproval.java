/*
 * Data carrier for one approval step in the REST model, read and written by Jackson 2, the older
 * codehaus Jackson and JAXB, so most bindings are declared once per library. Fields are public and
 * use wrapper types, so any of them can stay null when a value is absent. The nested enum maps
 * content types to their lowercase wire form. The conditions list is polymorphic: its element
 * class is chosen by the "type" property in JSON and by RestConditionAdapter in XML.
 */
package com.brineren.confluence.workflow.restv2.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Both the XML root element and the type are named "restApproval". FIELD access makes JAXB bind
 * the public fields directly, so no getters are needed and each non-static field maps to an
 * element.
 */
@XmlRootElement(name = "restApproval")
@XmlType(name = "restApproval")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestApproval {
    public String name;
    public Integer weight;

    /**
     * "final" is a reserved word in Java, so the field is named isFinal and each of the three
     * bindings renames it back to "final". Dropping any one of these annotations makes that
     * library use a name derived from the field, and the property no longer matches in that
     * format.
     */
    @JsonProperty("final")
    @org.codehaus.jackson.annotate.JsonProperty("final")
    @XmlElement(name = "final")
    public Boolean isFinal;
    public Boolean assignable;
    public Boolean rememberAssignees;
    public String label;
    public String approveLabel;
    public String rejectLabel;
    public String credentials;
    public List<ContentType> visibleContentTypes;
    public String description;
    public RestItemList.Negated users;
    public RestItemList.Negated groups;
    public RestItemList preassignedUsers;
    public RestItemList preassignedGroups;
    public RestItemList.Negated allowedAssignUsers;
    public RestItemList.Negated allowedAssignGroups;
    public RestItemList exclude;
    public RestItemList selectedApprovers;
    public RestItemList selectedApprover;
    public String minimum;
    public Boolean roles;

    @XmlType(name = "approvalContentType")
    @XmlEnum
    public static enum ContentType {
        @XmlEnumValue("page") PAGE("page"),
        @XmlEnumValue("blogpost") BLOGPOST("blogpost");

        private final String formatted;
        /**
         * Maps wire text to its constant. In an enum, static fields are initialised after the
         * constants, so values() is complete here, but the map cannot be read from the
         * constructor. Collectors.toMap would throw IllegalStateException if two constants shared
         * a formatted value.
         */
        private static Map<String, ContentType> FORMAT_MAP =
                Stream.of(ContentType.values()).collect(Collectors.toMap(s -> s.formatted, Function.identity()));

        ContentType(String formatted) {
            this.formatted = formatted;
        }

        /**
         * Serves as the JSON value for both Jackson versions, so BLOGPOST is written as "blogpost"
         * rather than its constant name.
         */
        @Override
        @JsonValue
        @org.codehaus.jackson.annotate.JsonValue
        public String toString() {
            return this.formatted;
        }

        /**
         * Used by both Jackson versions when reading. The match is exact and case-sensitive:
         * "page" gives PAGE, while "Page" or any other text throws IllegalArgumentException
         * carrying that string.
         */
        @JsonCreator
        @org.codehaus.jackson.annotate.JsonCreator
        public static ContentType fromString(String string) {
            return Optional
                    .ofNullable(FORMAT_MAP.get(string))
                    .orElseThrow(() -> new IllegalArgumentException(string));
        }
    }

    /**
     * Type ids for the older Jackson. Each element's class is picked by the name in its "type"
     * property; for example, {"type":"haslabel"} reads as HasLabelCondition. The ids are
     * case-sensitive and mixed in style ("hasViewWorkflow" next to "haslabel"), so they must be
     * copied exactly. This list and the Jackson 2 list below are kept in step, and a new condition
     * class needs an entry in both, or one library cannot read it.
     */
    @org.codehaus.jackson.annotate.JsonTypeInfo(use = org.codehaus.jackson.annotate.JsonTypeInfo.Id.NAME, include = org.codehaus.jackson.annotate.JsonTypeInfo.As.PROPERTY, property = "type")
    @org.codehaus.jackson.annotate.JsonSubTypes({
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
            @org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestCondition.SpaceCondition.class, name = "space")
    })
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({
            // Jackson 2 mapping: @JsonTypeInfo names the same "type" property and includes it as a
            // property by default, so both libraries read and write the same JSON shape. For
            // example, a UserCondition carries "type":"user". XML does not use these ids; it goes
            // through RestConditionAdapter instead.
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
    })
    @XmlElement(name = "conditions")
    @XmlJavaTypeAdapter(RestConditionAdapter.class)
    public List<RestCondition> conditions;
}
