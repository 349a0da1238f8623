/*
 * Carries a whole workflow definition for the REST layer: identity and display settings, target
 * content types and labels, header and footer sections, instructions, parameters, states, read
 * acknowledgement and triggers. JAXB reads and writes it as a restWorkflow root element, and both
 * Jackson 1 and Jackson 2 handle its JSON. Its nested enums each convert between constants and
 * lowercase strings through a lookup map built once per enum. Triggers appear both as a typed list
 * and as the blobTriggers string, and nothing in this class keeps the two in step.
 */
package com.brineren.confluence.workflow.restv2.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * NON_EMPTY makes Jackson skip null fields as well as empty strings and empty lists. For example,
 * labels = [] writes no labels key, so readers must treat a missing key as null or empty.
 */
@XmlRootElement(name = "restWorkflow")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
@org.codehaus.jackson.map.annotate.JsonSerialize(include = org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion.NON_EMPTY)
public class RestWorkflow {
	/**
	 * JAXB and Jackson create instances through this no-argument constructor and then fill the
	 * public fields.
	 */
	public RestWorkflow() {
	}

	/**
	 * Stores each argument as given, so lists and nested objects are shared with the caller rather
	 * than copied. Callers pass long positional argument lists, as RestWorkflowTranslation does,
	 * so reordering parameters here would silently swap same-typed values such as the Boolean
	 * flags.
	 */
	public RestWorkflow(
			String key, 
			String name, 
			String description, 
			String blueprintKey, 
			String css, 
			Boolean active, 
			Boolean adhoc, 
			String adminUsers, 
			Boolean displayProgressTracker,
			Boolean updateStatus,
			HideStatus hideStatus,
			Boolean hideStates,
			String tip,
			TaskMode taskMode,
			List<ContentType> contentTypes, 
			List<String> labels,
			List<String> stickyLabels,
			Boolean invertLabels,
			RestWorkflowSection pageHeader,
			RestWorkflowSection pageFooter,
			RestInstructions instructions,
			List<RestParameter> parameters,
			List<RestState> states,
			RestReadAck readAck,
			List<RestTrigger> triggers,
			String blobTriggers,
			Boolean pageReadConfirmation)
	{
		this.key = key;
		this.name = name;
		this.description = description;
		this.blueprintKey = blueprintKey;
		this.css = css;
		this.active = active;
		this.adhoc = adhoc;
		this.adminUsers = adminUsers;
		this.displayProgressTracker = displayProgressTracker;
		this.updateStatus = updateStatus;
		this.hideStatus = hideStatus;
		this.hideStates = hideStates;
		this.tip = tip;
		this.taskMode = taskMode;
		this.contentTypes = contentTypes;
		this.labels = labels;
		this.stickyLabels = stickyLabels;
		this.invertLabels = invertLabels;
		this.pageHeader = pageHeader;
		this.pageFooter = pageFooter;
		this.instructions = instructions;
		this.parameters = parameters;
		this.states = states;
		this.readAck = readAck;
		this.triggers = triggers;
		this.blobTriggers = blobTriggers;
		this.pageReadConfirmation = pageReadConfirmation;
	}
	
	public String key;
	public String name;
	public String description;
	public String blueprintKey;
	public String css;
	/**
	 * Flags are Boolean objects, so null (unset, and left out of JSON output) stays distinct from
	 * false.
	 */
	public Boolean active;
	public Boolean adhoc;
	public String adminUsers;

    /**
     * workflow-level configuration of workflow display
     */
    public Boolean displayProgressTracker;
	public Boolean updateStatus;
	public HideStatus hideStatus;
	public Boolean hideStates;	
	public String tip;
	public TaskMode taskMode;

	public List<ContentType> contentTypes;
	public List<String> labels;
	public List<String> stickyLabels;
	public Boolean invertLabels;

	public RestWorkflowSection pageHeader;
	public RestWorkflowSection pageFooter;

	public RestInstructions instructions;

	public List<RestParameter> parameters;
	public List<RestState> states;
	public RestReadAck readAck;
	public List<RestTrigger> triggers;
	
	// we serialize workflow triggers to BLOB
	public String blobTriggers;
	
	public Boolean pageReadConfirmation;


	/**
	 * JSON uses the lowercase form. READ_ONLY is written as "read_only", and only "read_only"
	 * reads back as READ_ONLY; the constant name itself is rejected.
	 */
	public static enum HideStatus {
		SHOW("show"),
		HIDE("hide"),
		READ_ONLY("read_only");

		/**
		 * Built when the enum class initializes, from each constant's formatted text.
		 * Collectors.toMap throws on duplicate keys, so each formatted text must stay distinct.
		 */
		private static Map<String, HideStatus> FORMAT_MAP = Stream
				.of(HideStatus.values())
				.collect(Collectors.toMap(s -> s.formatted, Function.identity()));

		private final String formatted;

		HideStatus(String formatted) {
			this.formatted = formatted;
		}

		@Override
		@JsonValue
		@org.codehaus.jackson.annotate.JsonValue
		public String toString() {
			return formatted;
		}

		@JsonCreator
		@org.codehaus.jackson.annotate.JsonCreator
		public static HideStatus fromString(String string) {
			return Optional
					.ofNullable(FORMAT_MAP.get(string))
					.orElseThrow(() -> new IllegalArgumentException(string));
		}
	}

	/**
	 * Same string mapping as HideStatus: "strict" reads as STRICT, and STRICT is written as
	 * "strict".
	 */
	public static enum TaskMode {
		DEFAULT("default"),
		STRICT("strict"),
		LENIENT("lenient");

		private static Map<String, TaskMode> FORMAT_MAP = Stream
				.of(TaskMode.values())
				.collect(Collectors.toMap(s -> s.formatted, Function.identity()));

		private final String formatted;

		TaskMode(String formatted) {
			this.formatted = formatted;
		}

		@Override
		@JsonValue
		@org.codehaus.jackson.annotate.JsonValue
		public String toString() {
			return formatted;
		}

		@JsonCreator
		@org.codehaus.jackson.annotate.JsonCreator
		public static TaskMode fromString(String string) {
			return Optional
					.ofNullable(FORMAT_MAP.get(string))
					.orElseThrow(() -> new IllegalArgumentException(string));
		}
	}

    @XmlType(name="workflowContentType")
    @XmlEnum
    public static enum ContentType {
        /**
         * The XmlEnumValue names equal the formatted strings, so XML and JSON use the same
         * spellings, page and blogpost.
         */
        @XmlEnumValue("page")
        PAGE("page"),
        @XmlEnumValue("blogpost")
        BLOGPOST("blogpost");

        private static Map<String, ContentType> FORMAT_MAP = Stream
                .of(ContentType.values())
                .collect(Collectors.toMap(s -> s.formatted, Function.identity()));

        private final String formatted;

        ContentType(String formatted) {
            this.formatted = formatted;
        }

        @Override
        @JsonValue
        @org.codehaus.jackson.annotate.JsonValue
        public String toString() {
            return formatted;
        }

        @JsonCreator
        @org.codehaus.jackson.annotate.JsonCreator
        public static ContentType fromString(String string) {
            return Optional
                    .ofNullable(FORMAT_MAP.get(string))
                    .orElseThrow(() -> new IllegalArgumentException(string));
        }
    }
}
