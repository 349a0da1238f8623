/*
 * Describes a named parameter with a type, description, options text, editable flag and value,
 * serialized by JAXB as restParameter and by both Jackson versions. Its Type enum stores one
 * lowercase string per constant, which @XmlEnumValue uses for XML and toString and fromString use
 * for JSON.
 */
package com.brineren.confluence.workflow.restv2.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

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

@XmlRootElement(name = "restParameter")
@XmlAccessorType(XmlAccessType.FIELD)
public class RestParameter {
    
    public String name;
    public Type type;
    public String description;
    public String options;
    public Boolean editable;
    public String value;
    
    public RestParameter() {}

    public RestParameter(String name, Type type, String description, String options, Boolean editable, String value) {
        this.name = name;
        this.type = type;
        this.description = description;
        this.options = options;
        this.editable = editable;
        this.value = value;
    }

    /**
     * Supported parameter types.
     */
    @XmlType(name="parameterType")
    @XmlEnum
    public enum Type {
        
        @XmlEnumValue("string")
        STRING("string"),
        
        @XmlEnumValue("user")
        USER("user"),
        
        @XmlEnumValue("group")
        GROUP("group"),
        
        @XmlEnumValue("userorgroup")
        USERORGROUP("userorgroup"),
        
        @XmlEnumValue("duration")
        DURATION("duration"),
        
        @XmlEnumValue("options")
        OPTIONS("options");
        
        /**
         * fromString never reads this field; it is only a value callers may use, and because it is
         * not final it can be reassigned.
         */
        public static Type DEFAULT = STRING;
        
        private final String formatted;
        
        /**
         * Built after the constants exist. Collectors.toMap throws IllegalStateException if two
         * constants share a string, which would make the enum fail to initialize.
         */
        private static Map<String, Type> FORMAT_MAP = Stream.of(Type.values())
                .collect(Collectors.toMap(s -> s.formatted, Function.identity()));

        private Type(String value) {
            this.formatted = value;
        }

        @JsonCreator
        @org.codehaus.jackson.annotate.JsonCreator
        public static Type fromString(String string) {
            // Unlike RestInstructions.Style, an unknown string is rejected: "number" throws
            // IllegalArgumentException with the message "number", while "user" returns USER.
            return Optional.ofNullable(FORMAT_MAP.get(string)).orElseThrow(() -> new IllegalArgumentException(string));
        }
        
        @Override
        @JsonValue
        @org.codehaus.jackson.annotate.JsonValue
        public String toString() {
            return formatted;
        }
    }
}
