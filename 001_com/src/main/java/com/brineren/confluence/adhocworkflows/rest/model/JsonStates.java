/*
 * Wraps a list of workflow states for the REST layer. Each State is copied into a JsonState field
 * by field, in input order. The no-argument constructor creates the empty list, and the list
 * constructor calls it first so that add has a list to append to.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.workflow.model.State;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "states")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class JsonStates
{
    private List<JsonState> states;

    public JsonStates()
    {
        states = new ArrayList<JsonState>();
    }

    public JsonStates(List<? extends State> states)
    {
        // Must run first: it creates the list that add appends to.
        this();

        for (State state : states)
        {
            add(state);
        }
    }

    /**
     * Copies eight properties into a new JsonState. Properties not copied here are absent from the
     * output.
     */
    public void add(State state)
    {
        JsonState item = new JsonState();
        item.setActivityId(state.getActivityId());
        item.setAssignable(state.isAssignable());
        item.setContentVersion(state.getContentVersion());
        item.setDescription(state.getDescription());
        item.setName(state.getName());
        item.setPublished(state.isPublished());
        item.setTaskable(state.isTaskable());
        item.setUserName(state.getUserName());
        states.add(item);
    }

    public List<JsonState> getStates()
    {
        return states;
    }
}
