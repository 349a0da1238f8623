/*
 * Describes one input field for a workflow parameter: id, name, description, value, type and list
 * options, marshalled as an "input" XML element through field access and documented for Swagger.
 * The two shorter constructors delegate to the full one. The first leaves description and options
 * null, and the second fixes the type to LIST. The nested InputType enum maps lower-case text
 * names to constants and back for Jackson, carrying both the com.fasterxml and the org.codehaus
 * annotations. It also converts a WorkflowParameterType into the matching input type.
 */
package com.brineren.workflow.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.StringUtils;

@XmlRootElement(name = "input")
@XmlAccessorType(XmlAccessType.FIELD)
@ApiModel(description = "<p>Information related to an input field to get parameter info.</p><p>See the <a href=\"https://docs.example/doc/workflowparametermacro\">workflow parameter macro</a> for further information.</p>")
public class InputField
{

    @ApiModelProperty(value = "Unique identificator of the input field", dataType = "string")
    private String id;
    @ApiModelProperty(value = "Name of the related parameter", dataType = "string", example = "Reviewers" )
    private String name;
    @ApiModelProperty(value = "Value for the parameter", dataType = "string", example = "confluence-users")
    private String value;
    @ApiModelProperty(value = "Input type from the supported ones", example = "group")
    private InputType type;
    /**
     * The type-only constructor leaves this null; the list constructor sets it and fixes the type
     * to LIST.
     */
    @ApiModelProperty(value = "In case of LIST type, the valid options to show")
    private List<String> options;
    @ApiModelProperty(value ="Description of the related parameter", dataType = "string", example = "Reviewers group")
    private String description;

    /**
     * JAXB needs a no-arg constructor; with FIELD access it then sets the private fields directly,
     * since there are no setters.
     */
    public InputField()
    {
    }

    /**
     * Leaves description and options null: ("f1", "Reviewers", "confluence-users", GROUP) gives a
     * GROUP field with no options.
     */
    public InputField(String id, String name, String value, InputType type)
    {
        this(id, name, null, value, type, null);
    }

    /**
     * The type is always LIST here and the description null; the options list is kept as passed,
     * not copied.
     */
    public InputField(String id, String name, String value, List<String> options)
    {
        this(id, name, null, value, InputType.LIST, options);
    }

    public InputField(String id, String name, String description, String value, InputType type, List<String> options)
    {
        this.id = id;
        this.name = name;
        this.description = description;
        this.value = value;
        this.type = type;
        this.options = options;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription() { return description; }

    public String getValue()
    {
        return value;
    }

    public InputType getType()
    {
        return type;
    }

    public List<String> getOptions()
    {
        return options;
    }

    @ApiModel(description = "Different supported input field's types")
    public enum InputType
    {
        TEXT, USER, USERORGROUP, GROUP, DURATION, LIST;

        /**
         * Keys are lower-case text names, and USERORGROUP has two keys, so seven entries serve six
         * constants; the capacity of 3 is only an initial size, and the HashMap grows as it fills.
         */
        private static final Map<String, InputType> namesMap = new HashMap<String, InputType>(3);

        static
        {
            namesMap.put("text", TEXT);
            namesMap.put("user", USER);
            namesMap.put("user-or-group", USERORGROUP);
            // Second spelling accepted on input for USERORGROUP.
            namesMap.put("userorgroup", USERORGROUP);
            namesMap.put("group", GROUP);
            namesMap.put("duration", DURATION);
            namesMap.put("list", LIST);
        }

        @JsonCreator
        @org.codehaus.jackson.annotate.JsonCreator
        public static InputType forValue(String value)
        {
            // Lower-cases the input first, so "GROUP" and "Group" both give GROUP; a null or
            // unknown name returns null rather than throwing.
            return namesMap.get(StringUtils.lowerCase(value));
        }

        @JsonValue
        @org.codehaus.jackson.annotate.JsonValue
        public String toValue()
        {
            // Returns the first key found that maps to this constant; for USERORGROUP, which has
            // two keys, the key returned is whichever one HashMap iteration reaches first.
            for (Map.Entry<String, InputType> entry : namesMap.entrySet())
            {
                if (entry.getValue() == this)
                {
                    return entry.getKey();
                }
            }

            // No constant reaches this, since each one has at least one key in the map.
            return null;
        }

        public static InputType fromWorkflowParameterType(WorkflowParameterType type)
        {
            // A null type throws NullPointerException from the switch.
            switch (type)
            {
                // STRING is the one case whose name differs: it maps to TEXT.
                case STRING:
                    return TEXT;
                case USER:
                    return USER;
                case USERORGROUP:
                    return USERORGROUP;
                case GROUP:
                    return GROUP;
                case DURATION:
                    return DURATION;
                case LIST:
                    return LIST;
                // Any other WorkflowParameterType constant falls back to TEXT.
                default:
                    return TEXT;
            }
        }
    }

}
