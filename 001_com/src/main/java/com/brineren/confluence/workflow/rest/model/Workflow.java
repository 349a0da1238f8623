/*
 * Flattens a stored workflow into a REST model of public fields: display flags, label lists,
 * content types, task mode, states and triggers. The constructor reads the model workflow once and
 * turns its enum and flag values into strings and booleans. It also converts each state to a State
 * and each explicit trigger to a Trigger.
 */
package com.brineren.confluence.workflow.rest.model;

import com.atlassian.confluence.labels.Label;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class Workflow {
	
	public String name;
	public String description;
	/**
	 * Null when the workflow has no labels; otherwise every label name in the model's order.
	 */
	public List<String> labels;
	public Boolean invertLabels;
	public String pageHeaderTemplate;
	public String pageFooterTemplate;
	public Boolean hideStatus;
	public Boolean hideStatusReadOnly;
	public String adminUsers;
	/**
	 * Subset of labels marked sticky. It is null whenever labels is null, and may be empty when
	 * labels is set.
	 */
	public List<String> stickyLabels;
	public String key;
	public String blueprintKey;
	public String tip;
	public Boolean updateStatus;
	/**
	 * Holds "page" and/or "news"; it is an empty list when neither content kind is enabled.
	 */
	public List<String> contentTypes;
	public Boolean hideStates;
	public Boolean hideTracker;
	/**
	 * One of "strict", "lenient" or "default".
	 */
	public String tasksMode;
	public List<State> states;
	public List<Trigger> triggers;
	
	/**
	 * No-arg constructor for deserialisation; every field stays null.
	 */
	public Workflow() {
	}
	
	
	public Workflow(com.brineren.confluence.workflow.Workflow oldWorkflow) {
	        name = oldWorkflow.getName();
                key = oldWorkflow.getKey();
                blueprintKey = oldWorkflow.getBlueprintKey();
                tip = oldWorkflow.getTip();
                description = oldWorkflow.getDescription();
                invertLabels = oldWorkflow.isInvertLabels();
                pageHeaderTemplate = oldWorkflow.getPageHeaderTemplate();
                pageFooterTemplate = oldWorkflow.getPageFooterTemplate();
                adminUsers = oldWorkflow.getAdminUserNames();
                updateStatus = oldWorkflow.isUpdateStatus();
                // Both flags come from one hide status value, so at most one is true, and both are
                // false when it equals neither constant.
                hideStatus = (oldWorkflow.getHideStatus() == com.brineren.confluence.workflow.Workflow.HIDE_STATUS);
                hideStatusReadOnly = (oldWorkflow.getHideStatus() == com.brineren.confluence.workflow.Workflow.READ_ONLY);
                hideStates = oldWorkflow.isHideStates();
                // Inverted: hideTracker is true when the progress tracker is not displayed.
                hideTracker = !oldWorkflow.isDisplayProgressTracker();
                switch (oldWorkflow.getTasksMode()){
                case STRICT : tasksMode = "strict" ; break;
                case LENIENT : tasksMode = "lenient"; break;
                // Any mode other than STRICT or LENIENT maps to "default".
                default: tasksMode =  "default";
                }
                contentTypes = new ArrayList<String>();
                if (oldWorkflow.isPageWorkflow())
                    contentTypes.add("page");
                // Blog post workflows are reported as "news", not "blog".
                if (oldWorkflow.isBlogPostWorkflow())
                    contentTypes.add("news");
                if (!oldWorkflow.getLabels().isEmpty()) {
                    labels = new ArrayList<String>();
                    stickyLabels = new ArrayList<String>();
                    for (Label label : oldWorkflow.getLabels()) {
                        labels.add(label.getName());
                        if (oldWorkflow.isLabelSticky(label)) {
                            stickyLabels.add(label.getName());
                        }
                    }
                }
                states = new ArrayList<State>();
                for (com.brineren.confluence.states.model.State state:
                        oldWorkflow.getStatesContainer().getStates()) {
                    states.add(new State(state));
                }
                triggers = new ArrayList<Trigger>();
                // Only explicit triggers are converted. The list is always created, so it is empty
                // rather than null when there are none.
                for (com.brineren.confluence.workflow.model.Trigger trigger:
                        oldWorkflow.getExplicitTriggers()) {
                    triggers.add(new Trigger(trigger));
                }
        }
}
