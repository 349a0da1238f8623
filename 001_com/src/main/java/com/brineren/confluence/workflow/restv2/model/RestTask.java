/*
 * Describes a task with a name, assignee, note, due date and a Type whose lowercase string is used
 * for JSON.
 */
package com.brineren.confluence.workflow.restv2.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
public class RestTask {

    public String name;
    public String assignee;
    public String note;
    public String dueDate;
    public Type type;

    /**
     * Supported types of task.
     */
    @XmlType(name = "taskType")
    @XmlEnum
    public static enum Type {

        DEFAULT("default"),
        QUESTION("question"),
        APPROVAL("approval"),
        ACKNOWLEDGE("acknowledge");

        private String name;

        Type(String name) {
            this.name = name;
        }

        /**
         * Returns the lowercase string, unlike the inherited name(), which returns the constant
         * name.
         */
        public String getName() {
            return name;
        }

        /**
         * @return name of this type.
         */
        @Override
        @JsonValue
        @org.codehaus.jackson.annotate.JsonValue
        public String toString() {
            return name;
        }

        @JsonCreator
        @org.codehaus.jackson.annotate.JsonCreator
        public static Type parse(String type) {
            // Exact, case-sensitive match: "approval" gives APPROVAL, while "Approval", null or an
            // unknown string give null rather than an exception.
            for (Type taskType : values()) {
                if (taskType.name.equals(type)) {
                    return taskType;
                }
            }
            return null;
        }
    }
}
