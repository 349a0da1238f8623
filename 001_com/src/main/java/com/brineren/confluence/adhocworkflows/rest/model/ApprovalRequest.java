/*
 * Holds the body of a request to start or answer an approval: its name, a note, the acting user
 * with a password, one or more assignees and an optional due date. The convenience constructors
 * normalize their input into an Assignee array and delegate where they can. The constructor that
 * takes a comma-separated string builds one Assignee per token. Getters and setters let JAXB and
 * JSON binding fill the fields.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.workflow.model.Assignee;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

@XmlRootElement(name = "approvalRequest")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class ApprovalRequest {
    private String name;
    private String note;
    private String user;
    /**
     * Every constructor that sets assignees stores an array, even for a single assignee, so
     * readers always handle an array.
     */
    private Assignee[] assignees;
    private String password;
    private String dueDate;


    public ApprovalRequest() {
        super();
    }

    public ApprovalRequest(String name, String note, String user, String password, Assignee assignee) {
        // Delegates with a null due date.
        this(name, note, user, password, assignee, null);
    }

    public ApprovalRequest(String name, String note, String user, String password,
                           Assignee[] assignees) {
        this(name, note, user, password, assignees, null);
    }

    public ApprovalRequest(String name, String note, String user, String password,
                           String assignees) {
        super();
        this.name = name;
        this.note = note;
        this.user = user;
        this.password = password;
        // Splits on commas, trims each token and gives every Assignee a null second argument.
        // StringUtils.split merges adjacent separators, so "u1,,u2" yields two assignees, not
        // three. This constructor leaves dueDate null.
        this.assignees = Arrays.asList(StringUtils.split(assignees, ",")).stream()
                .map(assignee -> new Assignee(assignee.trim(), null))
                .toArray(Assignee[]::new);
    }

    public ApprovalRequest(String name, String note, String user, String password,
                           Assignee assignee, String dueDate) {
        super();
        this.name = name;
        this.note = note;
        this.user = user;
        // Wraps the single assignee in a one-element array, so a null assignee produces an array
        // holding null.
        this.assignees = new Assignee[] { assignee };
        this.password = password;
        this.dueDate = dueDate;
    }

    public ApprovalRequest(String name, String note, String user, String password,
            Assignee[] assignees, String dueDate) {
        super();
        this.name = name;
        this.note = note;
        this.user = user;
        // The array is stored as given, without a copy, so the caller and this object share it.
        this.assignees = assignees;
        this.password = password;
        this.dueDate = dueDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Assignee[] getAssignees() {
        return assignees;
    }

    public void setAssignees(Assignee[] assignees) {
        this.assignees = assignees;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

}
