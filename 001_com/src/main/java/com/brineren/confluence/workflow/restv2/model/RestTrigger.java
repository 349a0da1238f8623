/*
 * Describes one workflow trigger: an event, a list of conditions and an actions string, plus
 * queue, newEvent and description values. The event and each condition are polymorphic: in JSON a
 * "type" property names the concrete nested class. The same name-to-class mapping is declared
 * twice, so that both Jackson 2 (com.fasterxml) and Jackson 1 (org.codehaus) read and write it.
 * For XML, JAXB sends these two fields through RestEventAdapter and RestConditionAdapter instead.
 */
package com.brineren.confluence.workflow.restv2.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Field access makes JAXB bind the public fields directly, without going through getters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RestTrigger {

	/**
	 * A Boolean object rather than a boolean, so an absent value (null) stays distinct from false.
	 */
	public Boolean queue;
	public String newEvent;
	public String description;

	/**
	 * When JSON is read, the "type" value is matched exactly, including case, against the names
	 * below. For example {"type":"label",...} yields a RestEvent.RestLabelEvent, and by default an
	 * unlisted or differently cased value fails deserialization. When JSON is written, the
	 * subclass's name is emitted back as "type".
	 */
	@XmlElement(name = "event")
	@XmlJavaTypeAdapter(RestEventAdapter.class)
	@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property="type")
	@org.codehaus.jackson.annotate.JsonTypeInfo(use=org.codehaus.jackson.annotate.JsonTypeInfo.Id.NAME, include = org.codehaus.jackson.annotate.JsonTypeInfo.As.PROPERTY, property="type")
	@JsonSubTypes({
		// Event names overlap with condition names (both hierarchies use "state"), but each
		// mapping only resolves its own field, so the overlap does not clash.
		@Type(value = RestEvent.RestContentEvent.class, name = "content"),
		@Type(value = RestEvent.RestAttachmentEvent.class, name = "attachment"),
		@Type(value = RestEvent.RestTaskEvent.class, name = "task"),
		@Type(value = RestEvent.RestStateEvent.class, name = "state"),
		@Type(value = RestEvent.RestApprovalEvent.class, name = "approval"),
		@Type(value = RestEvent.RestLabelEvent.class, name = "label"),
		@Type(value = RestEvent.RestWorkflowPageParameterEvent.class, name = "parameter"),
		@Type(value = RestEvent.RestCustomEvent.class, name = "custom"),
		@Type(value = RestEvent.RestReadAckEvent.class, name = "readack")
	})
	@org.codehaus.jackson.annotate.JsonSubTypes({
		// Must stay in step with the Jackson 2 list above; a name added to only one list is
		// understood by only that library.
		@org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestEvent.RestContentEvent.class, name = "content"),
		@org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestEvent.RestAttachmentEvent.class, name = "attachment"),
		@org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestEvent.RestTaskEvent.class, name = "task"),
		@org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestEvent.RestStateEvent.class, name = "state"),
		@org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestEvent.RestApprovalEvent.class, name = "approval"),
		@org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestEvent.RestLabelEvent.class, name = "label"),
		@org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestEvent.RestWorkflowPageParameterEvent.class, name = "parameter"),
		@org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestEvent.RestCustomEvent.class, name = "custom"),
		@org.codehaus.jackson.annotate.JsonSubTypes.Type(value = RestEvent.RestReadAckEvent.class, name = "readack")
	})
	public RestEvent event;

	/**
	 * Each element carries its own "type" property, so one list can mix kinds. For example
	 * [{"type":"permission",...},{"type":"haslabel",...}] gives a PermissionCondition followed by
	 * a HasLabelCondition. In XML each element is written as a repeated "conditions" element.
	 */
	@XmlElement(name = "conditions")
	@XmlJavaTypeAdapter(RestConditionAdapter.class)
	@JsonTypeInfo(use=JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property="type")
	@org.codehaus.jackson.annotate.JsonTypeInfo(use=org.codehaus.jackson.annotate.JsonTypeInfo.Id.NAME, include = org.codehaus.jackson.annotate.JsonTypeInfo.As.PROPERTY, property="type")
	@JsonSubTypes({
		// Names mix case styles (hasViewWorkflow and isAssignment beside ishomepage and isorphan),
		// and matching is exact, so stored JSON must use these spellings as they stand.
		@Type(value = RestCondition.PermissionCondition.class, name = "permission"),
		@Type(value = RestCondition.MetadataCondition.class, name = "metadata"),
		@Type(value = RestCondition.StateCondition.class, name = "state"),
		@Type(value = RestCondition.StateInDraftSpaceCondition.class, name = "stateindraft"),
		@Type(value = RestCondition.SpaceCondition.class, name = "space"),
		@Type(value = RestCondition.PageCondition.class, name = "page"),
		@Type(value = RestCondition.UserCondition.class, name = "user"),
		@Type(value = RestCondition.GroupCondition.class, name = "group"),
		@Type(value = RestCondition.AllowedAssignerUserCondition.class, name = "allowedassignusers"),
		@Type(value = RestCondition.AllowedAssignerGroupCondition.class, name = "allowedassigngroups"),
		@Type(value = RestCondition.ExcludeCondition.class, name = "exclude"),
		@Type(value = RestCondition.HasApprovalCondition.class, name = "hasapproval"),
		@Type(value = RestCondition.ApproverCondition.class, name = "approver"),
		@Type(value = RestCondition.HasLabelCondition.class, name = "haslabel"),
		@Type(value = RestCondition.ParentHasLabelCondition.class, name = "parenthaslabel"),
		@Type(value = RestCondition.HasViewWorkflowPermissionCondition.class, name = "hasViewWorkflow"),
		@Type(value = RestCondition.StateInitializedCondition.class, name = "stateInitialized"),
		@Type(value = RestCondition.IsValueAsUserSetCondition.class, name = "usersdefined"),
		@Type(value = RestCondition.TitleCondition.class, name = "title"),
		@Type(value = RestCondition.IsHomePageCondition.class, name = "ishomepage"),
		@Type(value = RestCondition.IsOrphanCondition.class, name = "isorphan"),
		@Type(value = RestCondition.IsChildOfCondition.class, name = "ischildof"),
		@Type(value = RestCondition.IsAssignmentCondition.class, name = "isAssignment"),
		@Type(value = RestCondition.IsMinorChangeCondition.class, name = "isminorchange"),
		@Type(value = RestCondition.HasPendingTasksCondition.class, name = "hasPendingTasks"),
		@Type(value = RestCondition.SpaceCondition.class, name = "space")
	})
	@org.codehaus.jackson.annotate.JsonSubTypes({
		// Mirrors the Jackson 2 names above entry for entry, so a payload read by either library
		// resolves to the same condition classes.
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
	public List<RestCondition> conditions;

	/**
	 * A plain string with no type mapping, so whatever structure it holds is not parsed by this
	 * class.
	 */
	public String actions;
}
